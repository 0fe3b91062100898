/*
 * Lays a download progress bar over one ClassItem and fetches that lesson's content. The
 * constructor looks up the lesson's info, places the bar on top of the item in the item's parent,
 * and then starts the download, first asking the user through a dialog when there is no Wifi. The
 * download takes the dex file alone when only the dex is flagged for update, and otherwise takes a
 * zip that unzip then extracts. Success clears the update flags, saves the info and moves the item
 * to a downloaded state. Errors and cancels only remove the bar. remove() cancels any running task
 * and frees both textures.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.elrotro.mgarden.screen.TipsDialog;
import com.elrotro.mgarden.video.ClassItem.ClassState;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;
import com.elrotro.mgarden.utils.classcache.FileUtils;
import com.elrotro.mgarden.utils.classcache.FileUtils.UnzipListener;
import com.elrotro.mgarden.utils.netutils.ClassResult;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetClient.DownloadCallback;
import com.elrotro.mgarden.utils.storage.StorageManager;
import com.elrotro.mgarden.utils.widgets.BaseStage;
import com.elrotro.mgarden.utils.widgets.DisposableImage;

import java.io.File;

import com.elrotro.mgarden.download.DownloadTask;
import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

public class ClassDownloadBar extends Group {

	/**
	 * Shared by all bars so cancelAll() can stop every download. Entries stay until cancelAll()
	 * clears them; finished tasks are skipped there by isRunning().
	 */
	private static Array<DownloadTask> pendingTasks = new Array<DownloadTask>();

	/**
	 * Cancels every task in the shared list that is still running, skipping null and finished
	 * entries, then empties the list.
	 */
	public static final void cancelAll() {
		for (DownloadTask task : pendingTasks) {
			if (task != null && task.isRunning()) {
				task.cancel();
			}
		}
		pendingTasks.clear();
	}

	/**
	 * Root folder for extracted lessons; each lesson lives in its own subfolder named after the
	 * class.
	 */
	private String classesDir = StorageManager.getInstance().getPlatform().getClassPathBase() + "classes" + File.separator;
	private ClassItem item;
	private CourseCategory dataSource;
	private String className;
	private ClassResult.ClassInfo classInfo;
	private File dexFile;
	private DisposableImage backBar;
	private DisposableImage fillBar;
	/**
	 * True from the start of unzip until its finish or error callback; setProgress uses it to pick
	 * the label prefix.
	 */
	private boolean unzipping;

	/**
	 * Shared by all bars and created by the first one; setProgress writes the label only while it
	 * is non-null.
	 */
	public static NativeFont font;

	private NativeLabel percentLabel;

	/**
	 * The running download, or null once it succeeds, fails or is cancelled by a click or by
	 * remove().
	 */
	private DownloadTask task;
	Texture backTexture;
	Texture fillTexture;

	public ClassDownloadBar(CourseCategory courseCategory, ClassItem item) {
		this.dataSource = courseCategory;

		// A 3x3 nine-patch with 1-pixel borders stretches a single colour to any width; the pixmap
		// is disposed once the texture has been built from it.
		Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
		pixmap.setColor(new Color(0xbfbfbfee));
		pixmap.fill();
		backBar = new DisposableImage(new NinePatchDrawable(new NinePatch(backTexture = new Texture(pixmap), 1, 1, 1, 1)));
		backBar.setHeight(6);
		pixmap.dispose();

		pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
		pixmap.setColor(new Color(0x5ba7caff));
		pixmap.fill();
		fillBar = new DisposableImage(new NinePatchDrawable(new NinePatch(fillTexture = new Texture(pixmap), 1, 1, 1, 1)));
		fillBar.setHeight(6);
		pixmap.dispose();

		if (font == null) {
			font = new NativeFont();
			font.setSize(16);
			font.setStrokeWidth(2);
		}

		percentLabel = new NativeLabel("下载00%", font, Color.WHITE);
		addActor(backBar);
		addActor(fillBar);
		addActor(percentLabel);

		this.item = item;

		this.className = item.getName();

		// Lesson info is keyed by the item's name within the category, so the item must already be
		// named.
		this.classInfo = ClassManager.getInstance().getLessonInfos(courseCategory).get(className);
		// Without class info the bar is never sized, attached or started; its textures are freed
		// at once.
		if (this.classInfo == null) {
			remove();
			return;
		}
		// Same path that ClassItem.refresh checks to decide whether a lesson is downloaded.
		dexFile = new File(classesDir + className + "/" + className + ".dex");

		// Copies the item's bounds so the bar covers exactly the same area inside the same parent.
		this.setSize(item.getWidth(), item.getHeight());
		this.setPosition(item.getX(), item.getY());

		// The back bar is 80% of the width, with its top 8 units above the middle; the fill starts
		// at the back bar's left edge and is centred on it vertically, so it grows to the right.
		// For a 200-wide item the back bar is 160 wide, and at progress 0.25 the fill is 40.
		backBar.setWidth(getWidth() * 0.8f);
		backBar.setPosition(getWidth() / 2, getHeight() * 0.5f + 8, Align.top);
		fillBar.setPosition(backBar.getX(), backBar.getY(Align.center), Align.left);

		// The label's bottom sits 10 units above the middle, just over the bar's top edge at +8.
		percentLabel.setPosition(getWidth() * 0.5f, getHeight() * 0.5f + 10, Align.bottom);

		setProgress(0);

		// The bar must be on the stage before checkNetworkAndDownload runs, because the Wifi
		// dialog is shown on getStage().
		item.getParent().addActor(this);

		checkNetworkAndDownload();

		// A tap on the bar cancels a running download and drops the reference to it.
		this.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (task != null && task.isRunning()) {
					task.cancel();
					task = null;
				}
			}
		});
	}

	/**
	 * Expects progress from 0 to 1. The percentage is truncated, so 0.457 shows as 45.
	 */
	private void setProgress(final float progress) {
		fillBar.setWidth(backBar.getWidth() * progress);
		if (font != null) {
			percentLabel.setText((unzipping ? "解压" : "下载") + (int) (progress * 100) + "%");
		}
	}

	private void unzip(final File zipFile, final String className) {
		unzipping = true;

		FileUtils.unzip(zipFile, new File(classesDir + className), true, new UnzipListener() {
			@Override
			public void onFinish() {
				// Both update flags are cleared and saved, so the next refresh treats the
				// extracted lesson as up to date.
				classInfo.setZip_update(0);
				classInfo.setDex_update(0);
				ClassManager.getInstance().saveClassInfo(dataSource, className);
				unzipping = false;

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// Unlocked states become BUY_DOWNLOAD_UNLOCK_LATEST and
						// BUY_UNDOWNLOAD_LOCK becomes BUY_DOWNLOAD_LOCK; any other state is left
						// alone.
						remove();
						if (item.getState() == ClassState.BUY_UNDOWNLOAD_UNLOCK || item.getState() == ClassState.BUY_DOWNLOAD_UNLOCK_NOLATEST) {
							item.setState(ClassState.BUY_DOWNLOAD_UNLOCK_LATEST);
						} else if (item.getState() == ClassState.BUY_UNDOWNLOAD_LOCK) {
							item.setState(ClassState.BUY_DOWNLOAD_LOCK);
						}
					}
				});

				// The zip is deleted right after the UI work is posted, without waiting for that
				// work to run.
				try {
					zipFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(final float progress) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						setProgress(progress);
					}
				});
			}

			@Override
			public void onError(String msg) {
				// The zip file and the update flags are left as they were, so the item keeps its
				// state and can be tapped again.
				unzipping = false;

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						remove();
					}
				});
			}
		});
	}

	private void checkNetworkAndDownload() {
		// The confirm runnable starts the download and the other one removes the bar. Both need
		// the stage to be a BaseStage.
		if (StorageManager.getInstance().getPlatform().isWifiConnected()) {
			download();
		} else {
			new TipsDialog().setMessage("当前Wifi不可用，继续下载将消耗流量").markCloseWhenDone().show((BaseStage) getStage(), new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, new Runnable() {
				@Override
				public void run() {
					remove();
				}
			});
		}
	}

	private void download() {
		// Takes the dex only when the zip flag is not 1 and the dex flag is 1. For example, zip 0
		// and dex 1 fetches the dex straight into dexFile, while zip 1 or both flags 0 fetch the
		// zip into the cache folder.
		final boolean dexOnly = !(classInfo.getZip_update() == 1) && classInfo.getDex_update() == 1;

		String url = dexOnly ? classInfo.getDex_url() : classInfo.getZip_url();
		File dest = dexOnly ? dexFile : new File(StorageManager.getInstance().getPlatform().getCachePathBase() + className + ".zip");

		task = new DownloadTask(url, dest, new DownloadCallback() {
			@Override
			public void onSuccess(File srcFile) {
				// Cleared first so a later remove() does not try to cancel a finished task.
				task = null;

				if (!dexOnly) {
					unzip(srcFile, className);
				} else {
					// Only the dex flag is cleared here, and the item becomes
					// BUY_DOWNLOAD_UNLOCK_LATEST whatever its state was before.
					classInfo.setDex_update(0);
					ClassManager.getInstance().saveClassInfo(dataSource, className);

					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							remove();
							item.setState(ClassState.BUY_DOWNLOAD_UNLOCK_LATEST);
						}
					});
				}
			}

			@Override
			public void onProgress(final float progress) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						setProgress(progress);
					}
				});
			}

			@Override
			public void onCancelled() {
				// A cancel is handled like an error: the bar is removed.
				onError(null);
			}

			@Override
			public void onError(String msg) {
				task = null;

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						remove();
					}
				});
			}
		});

		// Registered so that cancelAll can reach this download.
		pendingTasks.add(task);
	}

	@Override
	public boolean remove() {
		if (task != null && task.isRunning()) {
			task.cancel();
			task = null;
		}

		if (backTexture != null) {
			backTexture.dispose();
			backTexture = null;
		}

		if (fillTexture != null) {
			fillTexture.dispose();
			fillTexture = null;
		}

		return super.remove();
	}

}
