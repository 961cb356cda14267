/*
 * Runs the game with the ability to capture the rendered frame, either as a PNG file or as a pixel
 * buffer that is replayed later as the "screenshot" layer. requestScreenshot only sets a flag. The
 * next paintFrame shrinks the viewport, paints, then saves or buffers the pixels and restores the
 * viewport. drawScreenshot redraws the buffered frame scaled back up. A background HttpNotifier
 * thread starts with the stage, and destroy stops it along with any socket connection.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import android.graphics.Bitmap;

import common.ObjectRegistry;

import engine.ColorTable;
import engine.CommandPool;
import engine.EngineException;
import engine.GameManager;
import engine.LayerDrawer;
import engine.ScriptContext;
import engine.ScriptEngine;
import engine.TextRenderer;

import game.socket.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScreenshotStage extends GameManager {
	public ScreenshotStage(AdaApplication app,AdaContext context) {
		super(context);
		// Field initializers run before this body, so pixelBuffer already exists and its full
		// 0x200000+1024 bytes are reported to CommandPool as reserved.
		CommandPool.addReserved(pixelBuffer.limit());
		this.app = app;
		// The capture size is clamped to 1024x512 and then to the device screen: with ScreenW 1280
		// on an 800-wide screen the width becomes 800. 1024*512*4 bytes is exactly 0x200000.
		screenWidth = Math.min(1024,ColorTable.getInt("ScreenW"));
		screenHeight = Math.min(512,ColorTable.getInt("ScreenH"));
		int[] size = context.getScreenSize();
		screenWidth = Math.min(screenWidth,size[0]);
		screenHeight = Math.min(screenHeight,size[1]);
		ColorTable.setBoolean("HttpNotify",true);
		notifier = new HttpNotifier();
	}

	/**
	 * Always uses the full logical ScreenW x ScreenH size. It reads one GL row at a time through a
	 * small direct buffer, converts it and writes it into the bitmap, then stores the PNG bytes at
	 * path.
	 */
	private void saveScreenshot(AdaEGL11 egl,String path) {
		int width = ColorTable.getInt("ScreenW");
		int height = ColorTable.getInt("ScreenH");
		CommandPool.ensureFree(1024*1024*4);
		
		Bitmap bmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		int BPR = 4*width;
		byte[] rgbData = new byte[BPR];
		int[] colors = new int[width];
		ByteBuffer buf = ByteBuffer.allocateDirect(16*1024);
		for(int i=0;i<height;i++) {
			buf.clear();
			// GL rows start at the bottom, so bitmap row i takes GL row height-i-1: with height
			// 480, row 0 reads GL row 479.
			egl.glReadPixels(0,height-i-1,width,1,GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE,buf);
			buf.get(rgbData);
			// RGBA rows become opaque ARGB pixels
			for(int j=0;j<BPR;j+=4) {
				int argb = 0xff000000|((rgbData[j+0]&0xff)<<16)|((rgbData[j+1]&0xff)<<8)|(rgbData[j+2]&0xff);
				colors[j/4] = argb;
			}
			bmp.setPixels(colors,0,width,0,i,width,1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(512*1024);
		bmp.compress(Bitmap.CompressFormat.PNG,100,out);
		// The bitmap is released as soon as it is compressed, because only the PNG bytes are
		// needed afterwards.
		bmp.recycle();
		AdaResource.setFileContent(path,out.toByteArray(),false);
	}

	/**
	 * Fills pixelBuffer with a fixed header followed by pixel rows, in the layout that
	 * LayerDrawer.load reads back in drawScreenshot.
	 */
	private void captureToBuffer(AdaEGL11 egl) {
		int textureWidth = ObjectRegistry.textureSize(screenWidth);
		int textureHeight = ObjectRegistry.textureSize(screenHeight);
		// Writing restarts at 0, so each capture overwrites the previous one.
		pixelBuffer.position(0);
		pixelBuffer.putInt(110);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)1);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)screenWidth);
		pixelBuffer.putShort((short)screenHeight);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)0);
		pixelBuffer.putShort((short)screenWidth);
		pixelBuffer.putShort((short)screenHeight);
		pixelBuffer.putShort((short)0x1);
		pixelBuffer.putFloat(0.0f);
		pixelBuffer.putFloat(0.0f);
		pixelBuffer.putFloat(0.0f);
		pixelBuffer.putFloat(1.0f);
		pixelBuffer.putFloat(1.0f);
		pixelBuffer.putFloat(0.0f);
		pixelBuffer.putFloat(1.0f);
		pixelBuffer.putInt(textureWidth);
		pixelBuffer.putInt(textureHeight);
	
		for(int i=0;i<screenHeight;i++) {
			// Rows are spaced textureWidth*4 bytes apart, not screenWidth*4. If textureWidth is
			// 1024, each row advances 4096 bytes even when only 800*4 bytes are read.
			int pos = pixelBuffer.position();
			egl.glReadPixels(0,screenHeight-i-1,screenWidth,1,GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE,pixelBuffer);
			pixelBuffer.position(pos+textureWidth*4);
		}

		// A new stream is created over the freshly filled buffer. drawScreenshot resets it before
		// every load.
		pixelStream = new PixelBufferStream(pixelBuffer);
		pixelReader = new DataInputStream(pixelStream);
	}

	@Override
	public void paintFrame(AdaEGL11 egl) {
		// A file capture uses the full logical size. A buffer capture uses the clamped size and
		// records the shrink factor, for example 800/1280 = 0.625.
		if (capturing) {
			int width,height;
			if (screenshotPath!=null) {
				width = ColorTable.getInt("ScreenW");
				height = ColorTable.getInt("ScreenH");
			} else {
				width = screenWidth;
				height = screenHeight;
				captureScaleX = screenWidth /(float)ColorTable.getInt("ScreenW");
				captureScaleY = screenHeight/(float)ColorTable.getInt("ScreenH");
			}
			egl.changeViewPort(width,height);
		}
		super.paintFrame(egl);
		// The flag is cleared after painting, so each request captures exactly one frame.
		if (capturing) {
			capturing = false;
			if (screenshotPath!=null) {
				saveScreenshot(egl,screenshotPath);
			} else {
				captureToBuffer(egl);
			}
			egl.resetViewPort();
		}
	}

	@Override
	public ScriptEngine createScene(String scriptName) {
		// "Start" stores start.cs before constructing SceneStage, because its constructor reads
		// "sceneScript". "Scene" reuses whatever name is already stored, and any other name throws
		// code 2.
		if (scriptName.equals("Start")) {
			ColorTable.setString("sceneScript","start.cs");
			return new SceneStage(this);
		} else if (scriptName.equals("Scene")) {
			return new SceneStage(this);
		}
		throw new EngineException(2,"Invalid stage "+scriptName);
	}
	
	@Override
	public String getStartScene() {
		return "Start";
	}

	/**
	 * Both helpers own threads, so they are stopped and their references dropped.
	 */
	@Override
	public void destroy() {
		if (notifier!=null) {
			notifier.stop();
			notifier = null;
		}
		if (socket!=null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Does nothing until captureToBuffer has run. Scaling by the inverse factor (1/0.625 = 1.6)
	 * restores the full logical size, and the reset lets the layer be reloaded from the header on
	 * every call.
	 */
	public void drawScreenshot(AdaEGL11 egl) {
		if (pixelStream==null) return;
		egl.pushMatrix();
		egl.scale(1/captureScaleX,1/captureScaleY,1);
		pixelStream.reset();
		LayerDrawer.load("screenshot",pixelReader).draw(egl,0);
		egl.popMatrix();
	}

	public void requestScreenshot(boolean autoSave) {
		context.skipSwap(2);
		capturing = true;
		// With autoSave, the next paint writes screenshot.png. Otherwise the old buffered layer is
		// discarded before the new capture.
		screenshotPath = autoSave?"screenshot.png":null;
		if (!autoSave) {
			clearScreenshot();
		}
	}

	@Override
	public void paintExtra(AdaEGL11 egl) {
		// The overlay is shown only in Debug mode and is skipped while a capture is pending.
		// Values are stacked 18 pixels apart to match the text size, and the slot at 180 is left
		// empty.
		if (!ColorTable.getBoolean("Debug")) return;
		if (capturing) return;
		egl.setDefaultProgram();
		egl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		egl.loadIdentity();
		egl.stopMask();
		TextRenderer txr = TextRenderer.getInstance();
		if (txr==null) return;
		txr.configure(18,1,0,0);
		txr.drawNumber(egl,ScriptContext.getFps(),2,108,0);
		int[] info = context.getRunInfo();
		txr.drawNumber(egl,info[0],2,126,0);
		txr.drawNumber(egl,info[1],2,144,0);
		txr.drawNumber(egl,info[2],2,162,0);
		txr.drawNumber(egl,LayerDrawer.getLoadedCount(),2,198,0);
		txr.drawNumber(egl,CommandPool.getUsage(),2,216,0);
	}

	@Override
	public boolean isAudioActive() {
		return true;
	}

	public void clearScreenshot() {
		LayerDrawer.unload("screenshot");
		pixelStream = null;
		pixelReader = null;
	}

	/**
	 * A single worker thread drains a URL queue guarded by its own monitor. enqueue appends a URL
	 * and wakes the worker, which requests each URL in order.
	 */
	class HttpNotifier implements Runnable {
		private LinkedList<String> urls = new LinkedList<String>();
		private boolean running = true;
		private Thread worker = new Thread(this);

		public HttpNotifier() {
			worker.start();
		}

		/**
		 * The notify wakes a worker blocked in wait so it can see running is false. URLs still
		 * queued are never requested.
		 */
		public void stop() {
			running = false;
			synchronized(urls) {
				urls.notify();
			}
		}

		public void enqueue(String url) {
			synchronized(urls) {
				urls.addLast(url);
				urls.notify();
			}
		}

		@Override
		public void run() {
			System.out.println("httpNotify start");
			while (running) {
				String url = null;
				try {
					synchronized(urls) {
						if (urls.size()>0) {
							url = urls.removeFirst();
						} else if (running) {
							urls.wait();
						}
					}
				} catch (Exception e) {;}
				if (url!=null) {
					downloadUrl(url);
				}
			}
			System.out.println("httpNotify stop");
		}

		/**
		 * Only the content size is requested before closing, and the response body is never read.
		 */
		private void downloadUrl(String url) {
			AdaDownloader down = new AdaDownloader(url);
			down.getContentSize();
			down.close();
			System.out.println("notify ok "+url);
		}
	}

	/**
	 * Clamped capture size set in the constructor, which differs from the logical ScreenW/ScreenH.
	 */
	private int screenWidth,screenHeight;
	private String screenshotPath;
	private float captureScaleX,captureScaleY;
	private ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(0x200000+1024);

	private boolean capturing;
	public HttpNotifier notifier;
	public AdaApplication app;
	public SocketConnection socket;
	private PixelBufferStream pixelStream;
	private DataInputStream pixelReader;
}
