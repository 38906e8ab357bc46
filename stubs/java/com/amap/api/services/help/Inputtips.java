// Stand-in for the AMap search SDK (com.amap.api.services.help): input tips for a typed keyword. There
// is no AMap server here: tips are the stand-in places (StandinPlaces) whose name holds the keyword,
// those in the query's city first (only those when the query is city-limited), delivered on the main
// thread with code 1000.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setQuery(InputtipsQuery query) { this.query = query; }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public List<Tip> requestInputtips() {
        List<Tip> inCity = new ArrayList<>();
        List<Tip> others = new ArrayList<>();
        String keyword = query.getKeyword();
        for (StandinPlaces.Place p : StandinPlaces.all()) {
            if (keyword == null || keyword.isEmpty() || !p.name.contains(keyword)) continue;
            Tip tip = new Tip(p.name, p.province + (p.city.equals(p.province) ? "" : p.city) + p.district, p.address(), p.adCode, p.point());
            if (p.inCity(query.getCity())) {
                inCity.add(tip);
            } else if (!query.getCityLimit()) {
                others.add(tip);
            }
        }
        inCity.addAll(others);
        return inCity;
    }

    public void requestInputtipsAsyn() {
        final boolean valid = query != null && query.getKeyword() != null && !query.getKeyword().isEmpty();
        final List<Tip> tips = valid ? requestInputtips() : null;
        handler.post(() -> {
            if (listener != null) {
                listener.onGetInputtips(tips, valid ? 1000 : 1901);
            }
        });
    }
}
