/*
 * Tests of the result screen, which shows a parsed result's text, images and video. A local
 * HttpServer serves the same image bytes at every path, optionally held back by a latch, so
 * loading previews and leaving mid-load can be exercised. Downloads are read back from the shadow
 * DownloadManager as "source destination" strings and matched against a pattern naming the
 * result's folder. The selection state of each image, read from ImgData.isD, is driven by tapping
 * grid cells and the select-all button.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zaldanor.cuntu.HUAWEI.TheImgData.ImgData;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowVideoView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class ResultTest extends AppTestBase {
    /**
     * These bytes are the body the local server returns for every path.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
    /**
     * The server is set only by serve(), and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that never call serve() leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The tag picks the result kind. Only the text is filled in; images and video are added by
     * each test.
     */
    private static TheData data(String tag) {
        TheData data = new TheData(tag);
        data.text = "标题";
        return data;
    }

    /** The downloads enqueued so far: source and destination. */
    private static List<String> downloads(DoneActivity activity) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> list = new ArrayList<>();
        // Request ids are probed from 0 upward, skipping ids with no request, until as many
        // requests are found as the manager counts.
        for (long id = 0; list.size() < manager.getRequestCount(); id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request != null) {
                list.add(shadowOf(request).getUri() + " " + shadowOf(request).getDestination());
            }
        }
        return list;
    }

    /** The source, then the destination: a seven-digit name in the result's own folder. */
    private static String download(String source, TheData data, String type) {
        return Pattern.quote(source) + " file:.*/Download/存图大师/" + data.timeId + "/\\d{7}\\." + type;
    }

    @Test
    public void textShowsAndCopies() {
        DoneActivity activity = done(data("JD"));
        click(activity, R.id.done_head_1);
        assertEquals("标题", text(activity, R.id.f_text_text));
        click(activity, R.id.f_text_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is read back from the clipboard's first clip item.
        assertEquals("标题", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文案已复制", toast());
    }

    @Test
    public void noTextCopiesNothing() {
        // A result with no text shows a placeholder. Copying then leaves the clipboard empty and
        // shows no toast.
        DoneActivity activity = done(new TheData("JD"));
        click(activity, R.id.done_head_1);
        assertEquals("未发现文案", text(activity, R.id.f_text_text));
        click(activity, R.id.f_text_copy);
        assertFalse(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertNull(toast());
    }

    /** Serves the image at every path once the gate is open; gives the address. */
    private String serve(CountDownLatch gate) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Every request waits here until the latch reaches zero. A latch of 0 answers at
                // once, while a latch of 1 holds every reply until countDown.
                gate.await();
            } catch (InterruptedException e) {
                // If interrupted while waiting, the flag is restored and the request is still
                // answered.
                Thread.currentThread().interrupt();
            }
            // The content length is set to the image's byte count before the body is written.
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Waits up to 2 s for the second cell's preview. */
    private static void awaitSecondPreview(RecyclerView grid) throws InterruptedException {
        // At most 100 rounds of 20 ms gives about 2 s. Idling each round runs the main-thread
        // callbacks of image loading. The loop does not fail on timeout; the assertions after it
        // do.
        for (int i = 0; i < 100 && !grid.getChildAt(1).findViewById(R.id.holder_img_img).isShown(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void imagesLoadSelectAndDownload() throws Exception {
        String base = serve(new CountDownLatch(0));
        TheData data = data("JD");
        data.imgDatas.add(new ImgData(base + "1.jpg", base + "1-hd.jpg"));
        data.imgDatas.add(new ImgData(base + "2.jpg", base + "2-hd.jpg"));
        // The stored column count becomes the grid's span count.
        settings().setLieNum(2);
        DoneActivity activity = done(data);

        RecyclerView grid = activity.findViewById(R.id.f_img_rv);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        awaitSecondPreview(grid);
        assertTrue(grid.getChildAt(0).findViewById(R.id.holder_img_img).isShown());
        assertTrue(grid.getChildAt(1).findViewById(R.id.holder_img_img).isShown());

        // Downloading with nothing selected only toasts.
        click(activity, R.id.f_img_download);
        assertEquals("没有选中图片", toast());
        // Selecting the second cell and downloading as a non-member enqueues its normal-size URL,
        // 2.jpg rather than 2-hd.jpg, and shows the member notice.
        grid.getChildAt(1).findViewById(R.id.holder_img_pan).performClick();
        click(activity, R.id.f_img_download);
        List<String> downloads = downloads(activity);
        assertEquals(1, downloads.size());
        assertTrue(downloads.get(0), downloads.get(0).matches(download(base + "2.jpg", data, "jpg")));
        assertEquals("非会员仅能下载普清图片，下载高清原图是会员功能", toast());

        // a member gets the HD image; the one already enqueued stays done
        settings().setBody(1);
        // Select-all now picks only the first image, since the second is already enqueued. So one
        // more request is added, for 1-hd.jpg.
        click(activity, R.id.f_img_all);
        click(activity, R.id.f_img_download);
        downloads = downloads(activity);
        assertEquals(2, downloads.size());
        assertTrue(downloads.get(1), downloads.get(1).startsWith(base + "1-hd.jpg "));
        assertEquals("图片下载已开始", toast());
    }

    @Test
    public void previewsLoadAfterLeavingAndComingBack() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String base = serve(gate);
        TheData data = data("JD");
        data.imgDatas.add(new ImgData(base + "1.jpg", base + "1.jpg"));
        data.imgDatas.add(new ImgData(base + "2.jpg", base + "2.jpg"));
        ActivityController<DoneActivity> controller = doneController(data);
        // home before the previews came, then back
        controller.pause().stop();
        controller.restart().start().resume();
        gate.countDown();
        RecyclerView grid = controller.get().findViewById(R.id.f_img_rv);
        awaitSecondPreview(grid);
        assertTrue(grid.getChildAt(1).findViewById(R.id.holder_img_img).isShown());
    }

    @Test
    public void selectRules() {
        // The "？" kind gets three images at addresses that are never served, so only the selection
        // state matters here.
        TheData data = data("？");
        for (int i = 0; i < 3; i++) {
            data.imgDatas.add(new ImgData("http://127.0.0.1:9/" + i, "http://127.0.0.1:9/" + i));
        }
        DoneActivity activity = done(data);
        // isD reads 0 for unselected, 1 for selected and 2 for enqueued, as the assertions below
        // show.
        List<ImgData> images = activity.getTheData().imgDatas;
        RecyclerView grid = activity.findViewById(R.id.f_img_rv);
        // Tapping a cell twice toggles it on and then off.
        grid.getChildAt(0).findViewById(R.id.holder_img_pan).performClick();
        assertEquals(1, images.get(0).isD);
        grid.getChildAt(0).findViewById(R.id.holder_img_pan).performClick();
        assertEquals(0, images.get(0).isD);

        // one unselected: all selects all; none unselected: all clears
        grid.getChildAt(2).findViewById(R.id.holder_img_pan).performClick();
        click(activity, R.id.f_img_all);
        assertEquals("111", "" + images.get(0).isD + images.get(1).isD + images.get(2).isD);
        click(activity, R.id.f_img_all);
        assertEquals("000", "" + images.get(0).isD + images.get(1).isD + images.get(2).isD);

        // an enqueued image stays done and can no longer be tapped
        grid.getChildAt(1).findViewById(R.id.holder_img_pan).performClick();
        // Downloading enqueues image 1, turning its 1 into 2. Tapping it again leaves it at 2, and
        // select-all then marks only images 0 and 2, giving "121".
        click(activity, R.id.f_img_download);
        grid.getChildAt(1).findViewById(R.id.holder_img_pan).performClick();
        click(activity, R.id.f_img_all);
        assertEquals("121", "" + images.get(0).isD + images.get(1).isD + images.get(2).isD);
        // the "？" kind has no HD, so no notice
        assertEquals("图片下载已开始", toast());
    }

    @Test
    public void noImagesShowsNoneText() {
        // With no images, the none text shows in place of the grid.
        DoneActivity activity = done(data("JD"));
        assertTrue(visible(activity, R.id.f_img_none));
        assertFalse(visible(activity, R.id.f_img_rv));
    }

    @Test
    public void videoPlaysAndMembersDownload() {
        // The XHS kind with a video URL fills the video tab.
        TheData data = data("XHS");
        data.video = "https://sns-video.xhscdn.com/v.mp4";
        DoneActivity activity = done(data);
        click(activity, R.id.done_head_3);
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.f_video_play));
        assertEquals(data.video, video.getVideoURIString());
        // Opening the tab sets the URL and starts playback.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A non-member tap only toasts and enqueues nothing.
        click(activity, R.id.f_video_download);
        assertEquals("非会员仅能浏览视频，下载视频是会员功能", toast());
        assertTrue(downloads(activity).isEmpty());

        settings().setBody(1);
        click(activity, R.id.f_video_download);
        // The second tap adds no request, so exactly one download exists, in the same folder
        // pattern with an mp4 name.
        click(activity, R.id.f_video_download);
        List<String> downloads = downloads(activity);
        assertEquals(1, downloads.size());
        assertTrue(downloads.get(0), downloads.get(0).matches(download(data.video, data, "mp4")));
        assertEquals("视频下载已开始", toast());

        // leaving the tab pauses it
        click(activity, R.id.done_head_1);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void noVideo() {
        // With no video the tab shows the none view, and the download tap toasts instead of
        // enqueuing.
        DoneActivity activity = done(data("XHS"));
        click(activity, R.id.done_head_3);
        assertTrue(visible(activity, R.id.f_video_none));
        click(activity, R.id.f_video_download);
        assertEquals("未发现视频", toast());
    }
}
