/*
 * Runs a preview from the older android.hardware.Camera API on a SurfaceHolder. The surface
 * callbacks record the holder and whether the surface is ready. surfaceCreated then triggers
 * openCamera, which opens the chosen camera, configures its parameters, installs this object as
 * the preview callback and starts the preview. mCamera and mCameraParams are shared state that the
 * torch and flash methods read, so those methods only work after a successful open. closeCamera,
 * also reached through stop, releases the device; setCameraId and switchCamera close it and reopen
 * with a new id.
 */
package im.xinda.youdu.ui.widget;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Pair;
import android.view.SurfaceHolder;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.StringUtils;

import java.io.IOException;
import java.util.List;

public class CameraPreview2 implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.Parameters mCameraParams;
	/**
	 * Last preview fps range (fps scaled by 1000) that configureParameters picked from the
	 * camera's supported ranges; only a picked range is set on the camera.
	 */
	private Pair<Integer, Integer> mFpsRange = new Pair<>(15000, 25000);
	/**
	 * 0 matches CAMERA_ID_BACK, and openCamera uses the no-argument Camera.open() for it, which
	 * opens the first back-facing camera.
	 */
	protected int cameraId = 0;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera does nothing while it is
	 * false.
	 */
	protected boolean surfaceReady;

	private SurfaceHolder mSurfaceHolder;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        surfaceReady = true;
        openCamera();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Only the holder is refreshed; a size or format change does not restart the preview.
		mSurfaceHolder = holder;		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		surfaceReady = false;
	}
	
	@SuppressWarnings("deprecation")
	public void closeCamera() {
		// Teardown runs in this order: stop the preview, drop the callback, then release. Any
		// exception is swallowed and mCamera is nulled anyway, so a later openCamera starts fresh.
		// mCameraParams is kept, so getFlashMode still answers from the last configuration.
		if(mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			} catch(Exception e) {
			}
			mCamera = null;
		}
	}
	public void openCamera(){
        // Needs a live surface, so calls made before surfaceCreated or after surfaceDestroyed are
        // ignored.
        if (mSurfaceHolder != null && surfaceReady) {
            try {
                if (cameraId == 0) {
                    mCamera = Camera.open();
                } else {
                    mCamera = Camera.open(cameraId);
                }
                // Rotates the preview 90 degrees for portrait display.
                mCamera.setDisplayOrientation(90);
                try {
                    mCamera.setPreviewDisplay(mSurfaceHolder);
                } catch (IOException e) {
                    LogUtils.error(e);
                }

                // Parameters are read, edited by configureParameters and written back in one
                // setParameters call. If a value is rejected, the exception is logged by the outer
                // catch and the preview is never started.
                mCameraParams = mCamera.getParameters();
                configureParameters();
                mCamera.setParameters(mCameraParams);

                // Runs after setParameters so the callback buffer is sized from the final preview
                // size and format.
                setupPreviewCallback();
                mCamera.startPreview();
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }
	protected void setupPreviewCallback(){
        Camera.Size size = mCameraParams.getPreviewSize();
        if (size != null) {
            PixelFormat pixelInfo = new PixelFormat();
            PixelFormat.getPixelFormatInfo(mCameraParams.getPreviewFormat(), pixelInfo);

            // Example: 640x480 NV21, which PixelFormat reports as 12 bits per pixel, gives
            // 640*480*12/8 = 460800 bytes; only this one buffer is queued.
            int bufferSize = size.width * size.height * pixelInfo.bitsPerPixel / 8;
            // If the allocation throws OutOfMemoryError, it is swallowed and no preview callback
            // is installed at all.
            try {
                mCamera.addCallbackBuffer(new byte[bufferSize]);
                mCamera.setPreviewCallbackWithBuffer(this);
            }catch(OutOfMemoryError e){

            }
        } else {
            // With no known size no buffer can be sized, so the plain per-frame callback is used
            // instead.
            mCamera.setPreviewCallback(this);
        }
    }
	
	private void configureParameters() {
        if (mCameraParams != null) {
            List<int[]> fpsRangeList = mCameraParams.getSupportedPreviewFpsRange();
            if (fpsRangeList != null) {
                // Scans from the last supported range backwards and takes the first one lying
                // inside 15..25 fps (values are scaled by 1000). For example,
                // [[10000,30000],[15000,20000],[15000,25000]] picks [15000,25000]; with no
                // match the camera keeps its own range.
                for (int i = fpsRangeList.size() - 1; i >= 0; i--) {
                    int[] fpsRange = fpsRangeList.get(i);
                    if (fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] >= 15000
                            && fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] <= 25000) {
                        mFpsRange = new Pair<>(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                        mCameraParams.setPreviewFpsRange(mFpsRange.first, mFpsRange.second);
                        break;
                    }
                }
            }
            // Fixed 640x480 NV21 preview; setupPreviewCallback sizes its buffer from these values.
            mCameraParams.setPreviewSize(640, 480);
            mCameraParams.setPreviewFormat(ImageFormat.NV21);

            String focusMode = chooseFocusMode();
            if (!StringUtils.isEmpty(focusMode)) {
                mCameraParams.setFocusMode(focusMode);
            }
            if (isSupported(mCameraParams.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
                mCameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            // Raw key strings; stabilization is switched on only when the driver reports support
            // for it.
            if ("true".equals(mCameraParams.get("video-stabilization-supported"))) {
                mCameraParams.set("video-stabilization", "true");
            }

            // cam_mode is set on every model except the three listed.
            if (!DeviceUtils.modelContains("GT-N7100","GT-I9308","GT-I9300")) {
                mCameraParams.set("cam_mode", 1);
            }
        }
    }
    private boolean isSupported(List<String> options, String def) {
        // A null options list counts as unsupported.
        return options != null && options.contains(def);
    }
    private String chooseFocusMode() {
        if (mCameraParams != null) {
            List<String> focusModes = mCameraParams.getSupportedFocusModes();
            // On the listed models continuous-picture focus is tried first. All other models go
            // straight to continuous-video, then auto, and a null result means no focus mode is
            // set.
            if (Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959")
                    || Build.MODEL.endsWith("MEIZU MX3")) {
                if (isSupported(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                }
            }

            if (isSupported(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            if (isSupported(focusModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
                return Camera.Parameters.FOCUS_MODE_AUTO;
            }
        }
        return null;
    }
    @Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
	}
	/**
	 * Null before a successful open and after closeCamera.
	 */
	public Camera getCamera() {
		return mCamera;
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}
	
	public void stop() {
		closeCamera();
	}

	/**
	 * Shows the live image again after stopPreview.
	 */
	public void startPreview() {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public boolean toggleFlash() {
		return toggleTorch();
	}

	/**
	 * Freezes the live image; the camera stays open.
	 */
	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	/**
	 * 允许时返回String，否则为null
	 * @return
	 */
	public String getFlashMode(){
		if(mCameraParams != null){
			return mCameraParams.getFlashMode();
		}
		return null;
	}
	/**
	 * 允许的前提是当前可用
	 * @return
	 */
	public boolean toggleTorch(){
		Camera.Parameters params = mCameraParams;
		try {
			if(params != null){
				// Empty or off switches to torch; any other mode, torch included, switches to off.
				// The method returns true whenever parameters exist, whatever applyFlashMode
				// reports.
				String currentFlashMode = mCameraParams.getFlashMode();
				if(StringUtils.isEmpty(currentFlashMode) || Camera.Parameters.FLASH_MODE_OFF.equals(currentFlashMode) ){
					applyFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}else{
					applyFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				return true;
			}
		} catch (Exception e) {
			LogUtils.error(e);
		}
		return false;
	}
	
	private boolean applyFlashMode(String flashMode){
		// Needs an open camera. Only torch and off are applied; any other mode returns true with
		// no change, and a setParameters failure is logged and returns false.
		if(mCameraParams != null && mCamera != null) {
			try {
				if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)
						|| Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
					mCameraParams.setFlashMode(flashMode);
					mCamera.setParameters(mCameraParams);
				}
				return true;
			} catch (Exception e) {
				LogUtils.error(e);
			}
		}
		return false;
	}

	public void setCameraId(int id){
		// Ids other than CAMERA_ID_BACK and CAMERA_ID_FRONT are ignored. A valid id, even the
		// current one, closes and reopens the camera, and the reopen only succeeds while the
		// surface is ready.
		switch (id){
			case CAMERA_ID_BACK:
			case CAMERA_ID_FRONT:
				cameraId = id;
				stop();
				openCamera();
				break;
		}
	}

	public void switchCamera(){
		// Any id that is not the back camera switches to the back camera.
		if(cameraId == CAMERA_ID_BACK){
			setCameraId(CAMERA_ID_FRONT);
		}else{
			setCameraId(CAMERA_ID_BACK);
		}

	}
	public static final int CAMERA_ID_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
	public static final int CAMERA_ID_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

}
