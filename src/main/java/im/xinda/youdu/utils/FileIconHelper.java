/*
 * Maps file extensions to drawable resource ids for file-type icons. A static initializer fills
 * one shared map from lowercase, dot-prefixed extension to an Icon constant, and each constant
 * holds its drawable id. getIconId lowercases its input, looks it up, and falls back to the
 * unknown icon for null or unmapped extensions. Keys have the same leading-dot form that
 * File.getSuffix and getNameSuffix return.
 */
package im.xinda.youdu.utils;

import im.xinda.youdu.ResourceIds;

import java.util.HashMap;

public class FileIconHelper {
    /**
     * Filled once in the static block below; the map is public and mutable, so later puts change
     * every lookup.
     */
    public static final HashMap<String, Icon> iconsByExtension = new HashMap<String, Icon>();

    static {
        // Several extensions can share one Icon; a second put for the same key would overwrite the
        // first.
        iconsByExtension.put(".apk", Icon.apk);

        iconsByExtension.put(".xlsx", Icon.excel);
        iconsByExtension.put(".xls", Icon.excel);

        iconsByExtension.put(".exe", Icon.exe);

        iconsByExtension.put(".bmp", Icon.image);
        iconsByExtension.put(".jpeg", Icon.image);
        iconsByExtension.put(".png", Icon.image);
        iconsByExtension.put(".gif", Icon.image);
        iconsByExtension.put(".psd", Icon.image);
        iconsByExtension.put(".pcx", Icon.image);
        iconsByExtension.put(".jpg", Icon.image);
        iconsByExtension.put(".tif", Icon.image);
        iconsByExtension.put(".ico", Icon.image);

        iconsByExtension.put(".ipa", Icon.ipa);

        iconsByExtension.put(".wma", Icon.music);
        iconsByExtension.put(".mp1", Icon.music);
        iconsByExtension.put(".mp2", Icon.music);
        iconsByExtension.put(".mp3", Icon.music);
        iconsByExtension.put(".wav", Icon.music);
        iconsByExtension.put(".mid", Icon.music);
        iconsByExtension.put(".aif", Icon.music);
        iconsByExtension.put(".svx", Icon.music);
        iconsByExtension.put(".snd", Icon.music);
        iconsByExtension.put(".voc", Icon.music);
        iconsByExtension.put(".mlv", Icon.music);
        iconsByExtension.put(".mpe", Icon.music);
        iconsByExtension.put(".m4a", Icon.music);
        iconsByExtension.put(".amr", Icon.music);

        iconsByExtension.put(".pdf", Icon.pdf);

        iconsByExtension.put(".ppt", Icon.ppt);
        iconsByExtension.put(".pptx", Icon.ppt);


        // Archive and disk-image extensions all map to the same rar icon.
        iconsByExtension.put(".zip", Icon.rar);
        iconsByExtension.put(".rar", Icon.rar);
        iconsByExtension.put(".7z", Icon.rar);
        iconsByExtension.put(".cab", Icon.rar);
        iconsByExtension.put(".iso", Icon.rar);
        iconsByExtension.put(".tar", Icon.rar);

        iconsByExtension.put(".txt", Icon.txt);

        // All of these video container extensions share the video icon.
        iconsByExtension.put(".asf", Icon.video);
        iconsByExtension.put(".wmv", Icon.video);
        iconsByExtension.put(".rm", Icon.video);
        iconsByExtension.put(".rmvb", Icon.video);
        iconsByExtension.put(".avi", Icon.video);
        iconsByExtension.put(".mp4", Icon.video);
        iconsByExtension.put(".dat", Icon.video);
        iconsByExtension.put(".mov", Icon.video);
        iconsByExtension.put(".asx", Icon.video);
        iconsByExtension.put(".flv", Icon.video);
        iconsByExtension.put(".mkv", Icon.video);
        iconsByExtension.put(".3gp", Icon.video);
        iconsByExtension.put(".swf", Icon.video);
        iconsByExtension.put(".mpg", Icon.video);
        iconsByExtension.put(".mpeg", Icon.video);
        iconsByExtension.put(".vob", Icon.video);
        iconsByExtension.put("mvk", Icon.video);
        iconsByExtension.put("mpg4", Icon.video);

        iconsByExtension.put(".doc", Icon.word);
        iconsByExtension.put(".docx", Icon.word);
        iconsByExtension.put(".wps", Icon.word);
        iconsByExtension.put(".rtf", Icon.word);

        iconsByExtension.put(".dmg", Icon.dmg);
    }

    public static Integer getIconId(String extension) {
        // Lookup is case-insensitive on the input, so ".PDF" becomes ".pdf" and gets the pdf icon,
        // while "pdf" without a dot misses the dotted keys and falls back to unknown.
        Icon icon = extension != null ? iconsByExtension.get(extension.toLowerCase()) : null;
        if (icon == null) {
            icon = Icon.unknown;
        }
        // icon is never null here, so the returned Integer is always a boxed resource id.
        return icon.getId();
    }

    /**
     * Each constant stores a drawable resource id passed in its constructor; getId returns it
     * unchanged.
     */
    public enum Icon {
        word(ResourceIds.DrawableRes.a400_022),
        ppt(ResourceIds.DrawableRes.a400_023),
        excel(ResourceIds.DrawableRes.a400_024),
        pdf(ResourceIds.DrawableRes.a400_025),
        txt(ResourceIds.DrawableRes.a400_026),
        rar(ResourceIds.DrawableRes.a400_027),
        video(ResourceIds.DrawableRes.a400_029),
        music(ResourceIds.DrawableRes.a400_030),
        apk(ResourceIds.DrawableRes.a400_031),
        exe(ResourceIds.DrawableRes.a400_032),
        ipa(ResourceIds.DrawableRes.a400_033),
        dmg(ResourceIds.DrawableRes.a400_034),
        image(ResourceIds.DrawableRes.a400_035),
        unknown(ResourceIds.DrawableRes.a400_037);

        int iconResId;

        Icon(int iconResId) {
            this.iconResId = iconResId;
        }

        public int getId() {
            return this.iconResId;
        }
    }
}
