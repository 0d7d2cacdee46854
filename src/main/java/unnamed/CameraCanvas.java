/*
 * Camera screen that previews live video through a Mobile Media capture player, takes a JPEG
 * snapshot and hands it to Decoder to read a 2D code. In the controller's PREVIEW state, keys
 * zoom, capture or leave. startPreview, takeSnapshot and decodeSnapshot each work on a new thread
 * and report back by posting events to the AppContext. The busy flag makes these three return
 * early while one of them runs. snapshotBytes, decodedData and sequence carry data from the
 * snapshot thread to the decode thread and on to dispatchResult.
 */
package unnamed;

import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas {

	private FocusControl focusControl = null;
	private ZoomControl zoomControl = null;
	private ExposureControl exposureControl = null;
	/**
	 * Set by createPlayer from FocusControl; triggerAutoFocus does nothing while it is false.
	 */
	private boolean autoFocusSupported = false;

	/**
	 * Created lazily by createPlayer and reused until releasePlayer sets it back to null.
	 */
	private Player player = null;
	private VideoControl videoControl = null;
	private AppContext controller;


	public Command captureCommand;
	public Command exitCommand;

	public Command hiddenCommand;

	public boolean enabled = true;
	/**
	 * Set before a worker thread starts and cleared by that thread before it posts its event.
	 */
	public boolean busy = false;
	
	public CameraCanvas(AppContext controller) {
		
		setFullScreenMode(false);
		this.controller = controller;
		this.hiddenCommand = new Command("", Command.OK, 0);
		this.captureCommand = new Command(Strings.captureLabel, Command.ITEM, 1);
		this.exitCommand = new Command(Strings.exitLabel, Command.BACK, 2);
		this.addCommand(this.hiddenCommand);
		this.addCommand(this.exitCommand);
		this.addCommand(this.captureCommand);
		setCommandListener(controller);
	}

	public final void paint(Graphics g) {

		FileManagerView.fillScreen(g, 0);

		g.setColor(255 ,255 , 255);
		Font old = g.getFont();
		g.setFont(FileManagerView.plainFont); 

		// Shows "Shooting..." centred one line height above mid-screen, then "Press up/down to
		// zoom" centred at the top.
		String s1 = "正在拍摄...";
		g.drawString(s1, FileManagerView.centerX - g.getFont().stringWidth(s1) / 2 , FileManagerView.screenHeight / 2 - g.getFont().getHeight(), 0);
		s1 = "按上下键缩放";
		g.drawString(s1, (getWidth() - g.getFont().stringWidth(s1)) / 2, 0, 0);
		g.setFont(old);
	}


	public final void releasePlayer() {
		if (videoControl != null) {
			videoControl.setVisible(false);
			videoControl = null;
		}
		if (focusControl != null) {
			focusControl = null;
		}
		if (zoomControl != null) {
			zoomControl = null;
		}

		// A null player makes stop throw, which is swallowed, so releasePlayer can run twice;
		// close is still tried if stop or deallocate fails.
		try {
			player.stop();
			player.deallocate();
		} catch (Exception e) {
		}
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}

	private void createPlayer() {
		// An existing player is reused as is.
		if (player != null) {
			return;
		}
		try {
			player = Manager.createPlayer("capture://video");

			player.realize();

			videoControl = (VideoControl) (player.getControl("VideoControl"));
			// Video is drawn directly on this canvas, in a 200 by 250 box at (20, 18).
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			videoControl.setDisplayLocation(20, 18);

			videoControl.setDisplaySize(200, 250);
			// Each optional control has its own try, so a missing focus, zoom or exposure control
			// leaves the others and the preview working.
			try {
				focusControl = (FocusControl) player.getControl("FocusControl");
				if (focusControl.isMacroSupported())
					focusControl.setMacro(true);

				if (focusControl.isAutoFocusSupported()) {
					autoFocusSupported = true;
				} else {
					autoFocusSupported = false;
				}
			} catch (Exception e) {
			}

			try {
				zoomControl = (ZoomControl) player.getControl("ZoomControl");
			} catch (Exception e) {
			}
			
			try {
				exposureControl = (ExposureControl) player.getControl("ExposureControl");
				exposureControl.setISO(0);
			} catch (Exception e) {
			}


		} catch (Exception e) {

			e.printStackTrace();
			return;
		}

	}

	public final void hidePreview() {
		try {
			videoControl.setVisible(false);
		} catch (Exception e) {
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public final void showPreview() {
		try {
			player.start();
		} catch (Exception e) {
		}

		try {
			videoControl.setVisible(true);
		} catch (Exception e) {
		}

		resetZoom();
	}

	public final void startPreview() {
		if (busy) {
			return;
		}
		busy = true;
		new Thread() {
			public void run() {
				createPlayer();

				showPreview();

				// Clearing capturing here lets beginCapture work again, also after a failed
				// snapshot, which leaves it set.
				capturing = false;
				
				
				
				// busy is cleared before PREVIEW is posted, so whatever the controller does on
				// that event is not refused.
				busy = false;				
				controller.post(AppContext.PREVIEW);

			}

		}.start();

	}

	private void takeSnapshot() {
		if (busy) {
			return;
		}
		busy = true;
		new Thread() {
			public void run() {
				// Cleared first, so after a failed snapshot decodeSnapshot finds null and posts
				// NOT_DECODED instead of decoding an old picture.
				snapshotBytes = null;
				try {
					snapshotBytes = videoControl.getSnapshot(
							"encoding=jpeg&width=640&height=480");

					capturing = false;
					busy = false;
					hidePreview();

					controller.post(AppContext.SNAPSHOT);

				} catch (Exception e) {
					// On failure the camera is marked disabled, the player is released, and the
					// error title and text are posted.
					busy = false;
					enabled = false;
					releasePlayer();
					controller.post(AppContext.CAMERA_ERROR, Strings.errorTitle, Strings.errorText);
				}

			}

		}.start();

		

	}

	public final void decodeSnapshot() {
		if (busy) {
			return;
		}
		busy = true;

		new Thread() {
			public void run() {

				if (snapshotBytes == null) {
					busy = false;
					
					controller.post(AppContext.NOT_DECODED);
					
					
					return;
				}

				// Decodes the JPEG snapshot, converts it to grayscale and runs the decoder. A null
				// result, also from a snapshot that is no picture or too large to decode, is
				// reported as event 22 by dispatchResult.
				try {
					snapshotImage = Image.createImage(snapshotBytes, 0, snapshotBytes.length);

					decodedData = decodeFrame(snapshotImage, sequence);
				} catch (Throwable e) {
					decodedData = null;
				}

				// busy is cleared first, so the controller can start a new preview or decode from
				// the posted event.
				busy = false;
				dispatchResult();

			}

		}.start();

	}

	/**
	 * -1001 is ZoomControl.NEXT, one step up the device's digital zoom levels.
	 */
	private void zoomIn() {
		if (zoomControl != null) {
			zoomControl.setDigitalZoom(-1001);
		}
	}

	/**
	 * Sets 1x zoom (100), then takes 20 NEXT steps, so the preview opens zoomed in by those steps.
	 */
	private void resetZoom() {
		if (zoomControl != null) {
			zoomControl.setDigitalZoom(100);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
			zoomControl.setDigitalZoom(-1001);
		}
	}

	/**
	 * -1002 is ZoomControl.PREVIOUS, one level down.
	 */
	private void zoomOut() {
		if (zoomControl != null) {
			zoomControl.setDigitalZoom(-1002);
		}
	}

	/**
	 * -1000 is FocusControl.AUTO; a failure is ignored, so the snapshot still runs.
	 */
	private void triggerAutoFocus() {
		if (autoFocusSupported) {
			try {
				focusControl.setFocus(-1000);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts LEAVE_CAMERA first, then stops the preview without releasing the player, so a later
	 * startPreview reuses it.
	 */
	public final void stopAndExit() {

		controller.post(AppContext.LEAVE_CAMERA);

		hidePreview();

	}

	/**
	 * capturing blocks repeated capture requests until the snapshot thread resets it.
	 */
	public final void beginCapture() {
		if (capturing) {
			return;
		}
		capturing = true;

		triggerAutoFocus();
		takeSnapshot();

	}

	// maps soft keys -6, -7, -8 to 996, 997, 998 when they have no game action
	private int mapKeyCode(int keyCode) {

		// getGameAction may throw for a code it does not know, and that counts as no game action.
		// For example, -7 with no action becomes 997, which keyPressed treats as exit.
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == 0) {
			if (keyCode == -6) {
				return 996;
			} else if (keyCode == -7) {
				return 997;
			} else if (keyCode == -8) {
				return 998;
			} else {
				return keyCode;
			}
		} else {
			return action;
		}

	}

	public final void keyPressed(int keyCode) {
		keyCode = mapKeyCode(keyCode);

		// Keys are handled only in the PREVIEW state. -25 and -26 pass through unmapped as raw
		// codes, and each fresh press zooms two steps.
		switch (controller.state) {
		case AppContext.PREVIEW:
			switch (keyCode) {
			case -26:
			case -25:
					beginCapture();
				break;
			case UP:
					zoomIn();
					zoomIn();
				break;
			case LEFT:
			case RIGHT:
				break;
			case DOWN:
					zoomOut();
					zoomOut();
				break;
			case FIRE:
			case 996:
			break;
			case 997:
			case 998:
				stopAndExit();
			break;

			}
			break;

		}
	}

	public final void keyRepeated(int keyCode) {
		keyCode = mapKeyCode(keyCode);
		switch (controller.state) {
		case AppContext.PREVIEW:
			switch (keyCode) {
			case UP:
					zoomIn();
				break;
			case DOWN:
					zoomOut();
				break;

			}
			break;

		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void pointerPressed(int x, int y) {
		controller.pointerPressed(x, y);
	}



	public final void showNotify() {
	}

	public final void hideNotify() {
	}

	private Image snapshotImage;
	private byte[] snapshotBytes;
	/**
	 * Codes copied out of CodecState by decodeFrame; null when nothing was decoded or decoding
	 * threw.
	 */
	private short[] decodedData;
	// Total and part number of a multi-part code, set by decodeFrame
	private int[] sequence = new int[2];
	private boolean capturing = false;
	/**
	 * Mode 1 lets Decoder try QR codes, which it refuses with -8000 when mode is 0.
	 */
	private Decoder decoder = new Decoder(1);

	/**
	 * x receives CodecState.partCount and part only on success. The returned array length equals
	 * resultLength, and any non-positive decoder result yields null.
	 */
	private short[] decodeFrame(Image img, int[] x) {
		int j = 0;
				
		int height = img.getHeight();
		int width = img.getWidth();
		byte[] yuv = toGrayscale(img);
		int res = 0	;
		try { 
			res = decoder.decode(yuv, width, height, width);
			System.gc();
			
		} catch (Exception e)
		{
		}
		
		// Decoder returns 4000, 5000 or 6000 on success; an exception leaves res at 0 and gives
		// null.
		if (res >0)
		{
			x[0] = CodecState.partCount;
			x[1] = CodecState.part;
			
			// Copies the codes out of the static, shared CodecState.buffer into a new array.
			short[] r  = new short[CodecState.resultLength];
		    for (j=0;j<r.length;j++)
		    {
		    	r[j] = CodecState.buffer[j];
		    }
			return r;
		}
		else
		{
			return null;
		}

	}

	private void dispatchResult() {

		// A result that arrives after the controller has finished is only reported as LATE_RESULT.
		if (controller.finished) {
			controller.post(AppContext.LATE_RESULT);
			return;
		}

		if (decodedData == null) {
			controller.post(AppContext.NOT_DECODED);
			return;
		}
		
		hidePreview();
		
		
		// A positive total in sequence selects the three-argument postResult. Otherwise only the data is
		// posted.
		if (sequence[0] > 0) {
			controller.postResult(sequence[0], sequence[1], decodedData);
			
			
		} else {
			controller.postResult(decodedData,0);

		
		}

	}

	private static byte[] toGrayscale(Image image) {
		short r;
		short g;
		short b;
		int bw;

		int w = image.getWidth();
		int h = image.getHeight();

		byte[] pix = new byte[w * h];
		int[] rgb = new int[w * h];

		image.getRGB(rgb, 0, w, 0, 0, w, h);

		for (int x = 0; x < rgb.length; x++) {
			r = (short) (0 | ((rgb[x] & 0xff0000) >> 16));
			g = (short) (0 | ((rgb[x] & 0xFF00) >> 8));
			b = (short) (0 | (rgb[x] & 0xFF));

			// Weights of 299, 587 and 114 per thousand, plus 500 to round: pure red gives (255*299
			// + 500) / 1000 = 76.
			bw = 0;
			bw += r * 299;
			bw += g * 587;
			bw += b * 114;
			bw = (bw + 500) / 1000;

			if (bw > 255) {
				bw = 255;
			}
			if (bw < 0) {
				bw = 0;
			}
			pix[x] = (byte) bw;
		}

		return pix;
	}

}
