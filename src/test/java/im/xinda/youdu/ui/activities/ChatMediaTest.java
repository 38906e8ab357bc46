/*
 * Robolectric tests of media in alice's one-to-one chat with bob: alice is the account the app
 * signs in as, and bob acts only through posts to the StandinServer made with his token. Setup
 * mounts storage, opens the session from bob's side and sends a text, so the chat appears in
 * alice's session list. openChat reaches the chat from MainActivity, and each test sends or taps
 * media, then checks the screens and, through alicesLastOnServer, the server. Robolectric records
 * screens started for a result without running them, so each one is built from its intent and
 * returnResult hands its result back.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findList;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.fragment.PhotoPreviewFragment;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.RoundedDrawable;

/** Chat media as alice sends and opens them in her chat with bob: a file, bob's file, pictures and voice, a location, a gallery picture. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * The session bob opens with 1001; every send, list and lookup in this class uses it.
     */
    private static final String SESSION = "1001-1002";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandinServer server;
    private String bobToken;
    private ActivityController<MainActivity> main;
    private ActivityController<ChatActivity2> chat;
    /**
     * Holds whichever further screen a test builds, so that the teardown receives it.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void aliceSignsInAndBobWrites() throws Exception {
        // External storage must read as mounted, with the storage permissions granted, before the
        // app signs in; the tests write under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        bobToken = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        // bob opens the single session with 1001 and sends a text, so the session already has a
        // message before alice's app lists it.
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobToken, open);
        bobSends("{\"msgType\":0,\"text\":[{\"txt\":\"hello\"}]}");
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server, main, chat, opened);
    }

    private void bobSends(String json) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        // The content travels as Base64 of the UTF-8 JSON, NO_WRAP keeping line breaks out of the
        // string; alicesLastOnServer decodes it the same way.
        msg.put("content", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
    }

    /** A file the token's device puts on the server; its id. */
    static String upload(StandinServer server, String token, String name, byte[] data) throws Exception {
        // Sends the raw bytes as the POST body, with the token and the file name as headers, and
        // returns fileId from the JSON reply.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://" + server.host() + ":" + server.port() + "/v3/api/jgfile/upload.file").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("X-Standin-Token", token);
        upload.setRequestProperty("X-File-Name", name);
        // The output stream is closed before the response is read, which ends the request body.
        try (OutputStream o = upload.getOutputStream()) {
            o.write(data);
        }
        return JSONObject.parseObject(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("fileId");
    }

    /** A 64x48 picture of one colour that the token's device puts on the server: the message that shows it. */
    static String pictureMessage(StandinServer server, String token, int color) throws Exception {
        return pictureMessage(server, token, color, 64, 48);
    }

    /** A picture of one colour and that size that the token's device puts on the server: the message that shows it. */
    static String pictureMessage(StandinServer server, String token, int color, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so a decoded pixel keeps the exact colour. The message records the
        // PNG's byte count as its size and the given width and height, 64 and 48 through the
        // shorter overload.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String fileId = upload(server, token, "picture.png", png.toByteArray());
        return "{\"msgType\":1,\"text\":[{\"img\":{\"id\":\"" + fileId + "\",\"name\":\"picture.png\",\"width\":" + width + ",\"height\":" + height + ",\"size\":"
                + png.size() + ",\"isGif\":0,\"isOrig\":false}}]}";
    }

    /** bob sends a 64x48 picture of one colour; its file id. */
    private String bobSendsPicture(int color) throws Exception {
        String picture = pictureMessage(server, bobToken, color);
        bobSends(picture);
        // The id is read back out of the JSON just built.
        return JSONObject.parseObject(picture).getJSONArray("text").getJSONObject(0).getJSONObject("img").getString("id");
    }

    /** Whether the drawable is a picture of that colour (not the bad-image icon). */
    private static boolean shows(Drawable drawable, int color) {
        // Only a RoundedDrawable or a BitmapDrawable exposes a bitmap here; anything else counts
        // as not showing.
        Bitmap shown = drawable instanceof RoundedDrawable ? ((RoundedDrawable) drawable).getSourceBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // The pixel at (1,1) must equal the colour exactly, alpha included.
        return shown != null && shown.getPixel(1, 1) == color;
    }

    /** Whether the drawable is the whole 64x48 picture of that colour (not a row's thumbnail). */
    static boolean showsWhole(Drawable drawable, int color) {
        // Whole means exactly 64 by 48, the short pictureMessage's size; a scaled thumbnail of the
        // same colour fails.
        return shows(drawable, color) && ((BitmapDrawable) drawable).getBitmap().getWidth() == 64 && ((BitmapDrawable) drawable).getBitmap().getHeight() == 48;
    }

    /** Whether the file is a whole picture whose first pixels are green. */
    private static boolean green(File file) {
        // decodeFile returns null for a file it cannot decode as a picture, which counts as not
        // green.
        Bitmap picture = BitmapFactory.decodeFile(file.getPath());
        return picture != null && picture.getPixel(1, 1) == Color.GREEN;
    }

    /** Whether the picture of that file id is on the phone. */
    private static boolean onThePhone(String fileId) {
        // The attachment is found by file id, and the check is whether its file path exists.
        return FileUtils.fileExists(AppContext.instance.getModelManager().getAttachmentModel().findAttachment(fileId).getFilePath());
    }

    /** The picture on the viewer's current page. */
    static Drawable currentPage(ViewPager pages) {
        // The pager keeps neighbouring pages as children, so the child whose image position equals
        // the current item is chosen; null when that page is not among the children.
        for (int i = 0; i < pages.getChildCount(); i++) {
            AdjustSelfImageView page = pages.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
            if (page.getPosition() == pages.getCurrentItem()) return page.getDrawable();
        }
        return null;
    }

    /** The last message alice sent in the session, as the server keeps it. */
    private JSONObject alicesLastOnServer() throws Exception {
        JSONObject list = new JSONObject();
        list.put("sessionId", SESSION);
        list.put("from", 1);
        // Lists the session from 1 to Long.MAX_VALUE as bob sees it and takes the last message in
        // the list.
        list.put("to", Long.MAX_VALUE);
        JSONArray msgs = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobToken, list).getJSONArray("msgList");
        JSONObject last = msgs.getJSONObject(msgs.size() - 1);
        // Fails when the last message is not alice's, for example when her send has not reached
        // the server yet.
        assertEquals(1001L, last.getLongValue("sender"));
        return JSONObject.parseObject(new String(Base64.decode(last.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /** The chat with bob, opened from the session list. */
    private ChatAdapter2 openChat() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView[] list = new ListView[1];
        final int[] row = {-1};
        // Polls because the session list fills in asynchronously; the last row matching SESSION
        // wins.
        assertTrue("the session is not in the session list", waitFor(() -> {
            list[0] = findList(main.get().getWindow().getDecorView());
            for (int i = 0; list[0] != null && i < list[0].getCount(); i++) {
                Object item = list[0].getItemAtPosition(i);
                if (item instanceof SessionListItem && SESSION.equals(((SessionListItem) item).getSessionId())) row[0] = i;
            }
            return row[0] >= 0;
        }));
        // performItemClick needs a row view, so one is made from the adapter.
        list[0].performItemClick(list[0].getAdapter().getView(row[0], null, list[0]), row[0], 0);
        // The intent main started is replayed into ChatActivity2.
        chat = Robolectric.buildActivity(ChatActivity2.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        assertTrue("the chat shows no messages", waitFor(() -> rows.getAdapter().getItemCount() > 0));
        return (ChatAdapter2) rows.getAdapter();
    }

    /** A tile of the chat's more panel: 0 picture, 2 file, 3 location. */
    private void tapMore(int tile) {
        chat.get().findViewById(R.id.chat_more_button).performClick();
        GridView more = chat.get().findViewById(R.id.chat_more_panel);
        // The tile's image view comes from the panel's adapter and is clicked directly. The looper
        // then runs so that the start request the click posts is recorded.
        more.getAdapter().getView(tile, null, more).findViewById(R.id.more_item_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the row of the message of that type, once the message has its server id. */
    private View row(ChatAdapter2 adapter, int type, int id) throws Exception {
        final int[] index = {-1};
        assertTrue("no message of type " + type + " shown", waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // A message counts once its downloaded bytes are above 0, and the last such
                // message of the type wins.
                if (adapter.getMessage(i).getType() == type && adapter.getMessage(i).getDownloadedBytes() > 0) index[0] = i;
            }
            return index[0] >= 0;
        }));
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        // Scrolling and idling bind a view holder at that position;
        // findViewHolderForAdapterPosition returns null for positions with no bound holder.
        rows.scrollToPosition(index[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(index[0]).itemView.findViewById(id);
    }

    /** The user taps the view: the one that takes it is the one above it with a click listener. */
    private static void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // performClick returns false when no listener runs, which is the case when the walk
        // reaches the root without finding one.
        assertTrue("the tap lands on nothing", view.performClick());
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    static void returnResult(ActivityController<? extends Activity> finished, Activity to, Intent started) {
        // The screen must already be finishing. Its result code and result intent go to the
        // receiving screen, matched by the intent that started it, and then the finished
        // controller is torn down.
        assertTrue(finished.get().getClass().getSimpleName() + " still open", finished.get().isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
        finished.pause().stop().destroy();
    }

    @Test
    public void fileFromTheSdCardIsSentToTheServer() throws Exception {
        // "quarterly figures" is 17 bytes in UTF-8, the size the server must later report.
        Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
        ChatAdapter2 adapter = openChat();
        // More, File, then the SD card among the places.
        tapMore(2);
        // The file tile starts the places screen for a result, and its intent is replayed into
        // SDCardActivity.
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        ActivityController<SDCardActivity> places = Robolectric.buildActivity(SDCardActivity.class, pick).setup();
        ListView list = places.get().findViewById(R.id.listview);
        // Row 3 of the places list is the SD card entry; its tag view is tapped, and the tap goes
        // to the first ancestor with a listener.
        tap(list.getAdapter().getView(3, null, list).findViewById(R.id.tag));
        Intent browse = shadowOf(places.get()).getNextStartedActivityForResult().intent;
        ActivityController<SDCardFileActivity> files = Robolectric.buildActivity(SDCardFileActivity.class, browse).setup();
        // The file list sits inside the pager; the file's row shows its name without the
        // extension.
        ListView page = findList(files.get().findViewById(R.id.sdcard_viewpager));
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            View file = page.getAdapter().getView(i, null, page);
            if ("report".equals(((TextView) file.findViewById(R.id.name_textview)).getText().toString())) tap(file.findViewById(R.id.name_textview));
        }
        // The toolbar's text button confirms the choice and finishes the browser.
        files.get().findViewById(R.id.toolbar_text_button).performClick();
        // Results return innermost first: the browser to the places screen, then the places screen
        // to the chat.
        returnResult(files, places.get(), browse);
        returnResult(places, chat.get(), pick);

        // Waits for the row of the file message with downloaded bytes before the server is read.
        row(adapter, 2, R.id.chat_file_ll);
        JSONObject sent = alicesLastOnServer();
        assertEquals("report.txt", sent.getString("name"));
        assertEquals(17, sent.getIntValue("size"));
        assertNotNull("the file did not reach the server", sent.getString("id"));
    }

    @Test
    public void fileBobSentIsDownloadedFromTheServerAndOpened() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A blank 8x8 PNG; its byte count is the message's size, and the downloaded copy is
        // compared against it whole.
        String fileId = upload(server, bobToken, "plan.png", png.toByteArray());
        bobSends("{\"msgType\":3,\"id\":\"" + fileId + "\",\"name\":\"plan.png\",\"size\":" + png.size() + "}");
        ChatAdapter2 adapter = openChat();

        tap(row(adapter, 2, R.id.file_name));
        Intent show = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(ChatFileActivity.class.getName(), show.getComponent().getClassName());
        opened = Robolectric.buildActivity(ChatFileActivity.class, show).setup();
        assertFalse("the download progress shows before the download", opened.get().findViewById(R.id.chat_file_barchart).isShown());
        // The button starts the download; the screen finishes once the file has arrived and hands
        // it to the viewer.
        opened.get().findViewById(R.id.chat_file_button_text_view).performClick();
        // Downloaded, the picture opens in the photo viewer.
        assertTrue("the file was not downloaded and opened", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return opened.get().isFinishing();
        }));
        // The viewer's intent is taken from the application's queue, not from the file screen's.
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(SinglePhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The path extra must hold, byte for byte, the PNG that was uploaded.
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(photo.getStringExtra("path")).toPath())));
        // Its toolbar shows, with the menu that opens the picture in another app.
        ActivityController<SinglePhotoActivity> viewer = Robolectric.buildActivity(SinglePhotoActivity.class, photo).setup();
        assertTrue("the picture's toolbar is hidden", viewer.get().toolbar.isShown());
        // The viewer is torn down here, because no field holds it for the teardown.
        viewer.pause().stop().destroy();
    }

    /**
     * bob's pictures show in their rows, fetched from the server, and one shown can be kept among
     * the stickers; a tap on it, the later of two rows of one picture, shows it full size over the
     * chat, whose more button opens the session's pictures, and a pick there pages the viewer to
     * that one. A picture far up the chat, not yet on
     * the phone, is fetched for the grid and for the viewer.
     */
    @Test
    public void picturesBobSentShowInTheRowsInTheViewerAndInItsGrid() throws Exception {
        String red = bobSendsPicture(Color.RED);
        // Ten texts between the red and the blue pictures push red far up the chat.
        for (int i = 0; i < 10; i++) bobSends("{\"msgType\":0,\"text\":[{\"txt\":\"hello " + i + "\"}]}");
        bobSendsPicture(Color.BLUE);
        // bob sends one picture, larger than a row's thumbnail, twice: one file id in two rows.
        String green = pictureMessage(server, bobToken, Color.GREEN, 800, 600);
        bobSends(green);
        bobSends(green);
        ChatAdapter2 adapter = openChat();
        assertTrue("bob's session row does not mark his picture", waitFor(() -> StandinAccounts.findText(main.get().getWindow().getDecorView(), "[Picture]") != null));
        // The row found is the later of the two green rows, since row() keeps the last match.
        ImageView image = (ImageView) row(adapter, 1, R.id.img);
        assertTrue("the row does not show bob's picture", waitFor(() -> shows(image.getDrawable(), Color.GREEN)));
        image.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // The long-press menu's first item must be the add-sticker label, and choosing it must
        // leave exactly one custom sticker.
        assertEquals(ChatAdapter2.addStickerLabel, menu.getItemAtPosition(0));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertTrue("the picture is not among the stickers", waitFor(() -> AppModelManager.getAppModel().getAppModel().getCustomStickers().size() == 1));

        tap(image);
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer opens as a fragment in the chat's container.
        PhotoPreviewFragment viewer = (PhotoPreviewFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.chat_frgment_contain);
        assertTrue("the picture viewer did not open", viewer != null && viewer.isOpen());
        ViewPager pages = viewer.getView().findViewById(R.id.chat_viewpager);
        // Page 3 counts red, blue and the first green before it. A width of 800 means the page
        // shows the full picture, not the row's thumbnail.
        assertTrue("the viewer does not show the picture full size", waitFor(() -> pages.getCurrentItem() == 3
                && shows(currentPage(pages), Color.GREEN) && ((BitmapDrawable) currentPage(pages)).getBitmap().getWidth() == 800));
        // Red must still be missing from the phone here, so that only the grid can have fetched it
        // by the later check.
        assertFalse("the picture far up the chat was fetched before the grid", onThePhone(red));

        // The grid: a header over the four pictures; a pick closes it and pages the viewer there.
        viewer.getView().findViewById(R.id.chat_fragment_more).performClick();
        Intent all = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        ActivityController<ChatPhotoPreviewActivity> grid = Robolectric.buildActivity(ChatPhotoPreviewActivity.class, all).setup();
        // Turned sideways, the grid comes back with its pictures.
        grid.recreate();
        // Child 0 is the grid's header, so child 1 holds the first picture, red, and child 3 holds
        // the first green.
        RecyclerView cells = grid.get().findViewById(R.id.chat_photo_preview_recycler_view);
        ImageView first = cells.getChildAt(1).findViewById(R.id.album_gridview_item_img);
        assertTrue("the grid does not show the pictures", waitFor(() -> shows(first.getDrawable(), Color.RED)));
        assertTrue("the grid's picture was not fetched", onThePhone(red));
        // The green picture, selected, is saved to the gallery, then shared decrypted.
        grid.get().toolbar.getMenu().performIdentifierAction(R.id.perview_selected, 0);
        cells.getChildAt(3).findViewById(R.id.album_gridview_item_img).performClick();
        grid.get().findViewById(R.id.album_preview_save).performClick();
        // The wait also requires the cell to be unchecked again, using the path read from the
        // image's tag, so that saving clears the selection.
        assertTrue("the picture was not saved to the gallery", waitFor(() -> {
            File[] saved = new File(FileUtils.sdYouDuDir).listFiles();
            return saved != null && Arrays.stream(saved).anyMatch(ChatMediaTest::green)
                    && !grid.get().isChecked(((ChatImageInfo) cells.getChildAt(3).findViewById(R.id.album_gridview_item_img).getTag()).getImageInfo().getPath());
        }));
        // Selection mode is entered again and the same cell chosen, because saving cleared it.
        grid.get().toolbar.getMenu().performIdentifierAction(R.id.perview_selected, 0);
        cells.getChildAt(3).findViewById(R.id.album_gridview_item_img).performClick();
        grid.get().findViewById(R.id.album_preview_share).performClick();
        // Sharing must leave a decoded green picture under the share folder of the decryption
        // path.
        File share = new File(FileUtils.getPath(FileUtils.PathType.Decryption) + "/share");
        assertTrue("the picture was not decrypted for sharing", waitFor(() -> {
            File[] ready = share.listFiles();
            return ready != null && Arrays.stream(ready).anyMatch(ChatMediaTest::green);
        }));
        // Outside selection mode a click picks red and finishes the grid; the result returned to
        // the chat must page the viewer to 0, showing red whole.
        first.performClick();
        returnResult(grid, chat.get(), all);
        assertTrue("the viewer did not go to the picked picture", waitFor(() -> pages.getCurrentItem() == 0 && showsWhole(currentPage(pages), Color.RED)));
        // Closed on that picture, whose row is off screen, the viewer shrinks to 0.6 of its size as it fades.
        viewer.exitPreview();
        Transformation closed = new Transformation();
        // The closing animation is given a start time of 0 and sampled at 1000 ms. The x scale
        // read from its matrix must be 0.6, within 0.01.
        pages.getAnimation().setStartTime(0);
        pages.getAnimation().getTransformation(1000, closed);
        float[] matrix = new float[9];
        closed.getMatrix().getValues(matrix);
        assertEquals(0.6f, matrix[Matrix.MSCALE_X], 0.01f);
    }

    /** A tap on bob's voice message plays it (its unread dot goes) and opens nothing over the chat. */
    @Test
    public void voiceBobSentPlaysOnATapAndOpensNothingElse() throws Exception {
        bobSends("{\"msgType\":4,\"id\":\"a1\",\"time\":3,\"name\":\"a1.amr\",\"size\":64}");
        ChatAdapter2 adapter = openChat();
        // Row type 3 is the voice message, and its unread dot must show before the tap.
        View voice = row(adapter, 3, R.id.chat_voice_rl);
        View unread = voice.findViewById(R.id.chat_voice_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // The screens asked for on the way here are not the tap's.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tap(voice);
        assertEquals(View.GONE, unread.getVisibility());
        assertNull("the tap opened another screen", shadowOf(chat.get()).getNextStartedActivity());
    }

    /** The location tile asks for the location permission first; granted, it opens the map. */
    @Test
    public void locationIsSentOnceThePermissionIsGrantedAndOpensOnTheMap() throws Exception {
        ChatAdapter2 adapter = openChat();
        tapMore(3);
        // The grant is set on the application, then reported to the chat through
        // onRequestPermissionsResult with request code 8 and every result granted.
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_LOCATION_PERMISSIONS);
        int[] granted = new int[PermissionUtils.PHONE_LOCATION_PERMISSIONS.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        chat.get().onRequestPermissionsResult(8, PermissionUtils.PHONE_LOCATION_PERMISSIONS, granted);
        // The permission prompt was started first.
        Intent map = shadowOf(chat.get()).getNextStartedActivity();
        while (map != null && map.getComponent() == null) map = shadowOf(chat.get()).getNextStartedActivity();
        assertNotNull("the map did not open", map);
        assertEquals(MapLocationActivity.class.getName(), map.getComponent().getClassName());
        ActivityController<MapLocationActivity> picker = Robolectric.buildActivity(MapLocationActivity.class, map).setup();

        // The phone gets a fix at 三坊七巷 once the map is up.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.0839);
        fix.setLongitude(119.2965);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the location manager's listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        View send = picker.get().findViewById(R.id.toolbar_text_button);
        // The send button enables once the map has a place; the loop advances the looper in 100 ms
        // steps until it does.
        assertTrue("no place to send", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return send.isEnabled();
        }));
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();

        // Row type 24 is the sent location; tapping its title opens the map view.
        tap(row(adapter, 24, R.id.title_textview));
        JSONObject sent = alicesLastOnServer();
        assertEquals(26, sent.getIntValue("msgType"));
        assertEquals("三坊七巷", sent.getString("title"));
        Intent view = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), view.getComponent().getClassName());
        opened = Robolectric.buildActivity(MapViewActivity.class, view).setup();
        assertEquals("三坊七巷", ((TextView) opened.get().findViewById(R.id.location_view_title_textview)).getText().toString());
        assertFalse("the repost menu shows unasked", opened.get().findViewById(R.id.location_view_repost_textview).isShown());
    }

    /** A place sent without coordinates closes its map screen instead of crashing it. */
    @Test
    public void placeWithoutCoordinatesClosesTheMap() {
        Intent view = new Intent(app, MapViewActivity.class).putExtra("title", "三坊七巷");
        // Only create() runs, because the screen finishes there and the later lifecycle steps are
        // not driven.
        ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class, view).create();
        assertTrue(map.get().isFinishing());
        map.destroy();
    }

    /** The device's media store as the album reads it: one picture. */
    public static class OnePictureMediaStore extends ContentProvider {
        /**
         * Path of the single picture; the test sets it before the provider is registered.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            // Nothing to set up, because the data comes from the static field.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The cursor takes the caller's projection, and a row is added only when the URI's
            // path contains "images", so other media queries come back empty. Its values are
            // placed by position: the path, 1L, "Camera", the file's length and 1000L.
            if (uri.getPath().contains("images")) cursor.addRow(new Object[]{picture, 1L, "Camera", new File(picture).length(), 1000L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A picture chosen in the album's gallery is sent; bob's picture, viewed full size before, shows
     * full size again after the gallery closed.
     */
    @Test
    public void pictureChosenInTheGalleryIsSent() throws Exception {
        bobSendsPicture(Color.RED);
        // A photo big enough for the album (20 KB or more).
        File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
        // Random pixels from a fixed seed compress poorly, so the 200x200 PNG is large and is the
        // same on every run.
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) noise.setPixel(x, y, random.nextInt());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        OnePictureMediaStore.picture = picture.getPath();
        // Registered under the "media" authority, so the album's media-store queries reach
        // OnePictureMediaStore.
        ShadowContentResolver.registerProviderInternal("media", new OnePictureMediaStore());
        ChatAdapter2 adapter = openChat();
        View bobs = row(adapter, 1, R.id.img);
        tap(bobs);
        shadowOf(Looper.getMainLooper()).idle();
        PhotoPreviewFragment viewer = (PhotoPreviewFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.chat_frgment_contain);
        ViewPager pages = viewer.getView().findViewById(R.id.chat_viewpager);
        // bob's picture is viewed full size and the viewer closed, so the end of the test can
        // check that it reopens the same way; the 300 ms idle lets the close run.
        assertTrue("the viewer does not show bob's picture", waitFor(() -> showsWhole(currentPage(pages), Color.RED)));
        viewer.exitPreview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The count before sending, which is the index alice's new message must land at.
        int last = adapter.getItemCount();

        // More, Picture, the photo in the album, then Select and Send in the gallery.
        tapMore(0);
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, pick).setup();
        GridView grid = album.get().findViewById(R.id.album_gridview);
        // The album opens on its grid, with the album list hidden.
        assertFalse("the album list shows unasked", album.get().findViewById(R.id.album_listview).isShown());
        assertTrue("the album shows no photo", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        // Clicking the only photo starts GalleryActivity for a result from the album.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent show = shadowOf(album.get()).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), show.getComponent().getClassName());
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, show).setup();
        // Select, then the toolbar's send, finishes the gallery; results go from the gallery to
        // the album, then from the album to the chat.
        gallery.get().findViewById(R.id.gallery_select).performClick();
        gallery.get().findViewById(R.id.toolbar_text_button).performClick();
        returnResult(gallery, album.get(), show);
        returnResult(album, chat.get(), pick);

        // The message at index last must be new and have downloaded bytes.
        assertTrue("alice's picture is not sent", waitFor(() -> adapter.getItemCount() > last && adapter.getMessage(last).getDownloadedBytes() > 0));
        JSONObject image = alicesLastOnServer().getJSONArray("text").getJSONObject(0).getJSONObject("img");
        assertEquals("beach.png", image.getString("name"));
        // The sent image keeps the file's name and its 200-pixel width.
        assertEquals(200, image.getIntValue("width"));

        // Tapping the same row view of bob's picture again must reopen the viewer on red, shown
        // whole.
        tap(bobs);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the viewer did not open again", viewer.isOpen());
        assertTrue("the viewer does not show bob's picture after the gallery", waitFor(() -> showsWhole(currentPage(pages), Color.RED)));
    }
}
