/*
 * Plays a video inside a scene2d actor by sending MediaPlayer output through a SurfaceTexture into
 * an external OES GL texture, which a custom shader draws on a quad. The constructor builds the
 * shader, texture and mesh on the GL thread and posts MediaPlayer creation to the main looper.
 * load waits for that player, sets the source and prepares it asynchronously. onFrameAvailable
 * flags new frames that draw latches, and dispose releases the player and posts texture teardown
 * back to the GL thread.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.utils.base.BaseActor;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.lang.reflect.Field;

public class VideoActor extends BaseActor implements SurfaceTexture.OnFrameAvailableListener {

	private ShaderProgram shader;
	private Mesh mesh;
	/**
	 * Set by the player's error listener and by stopPlayback; while it is true, draw renders
	 * nothing.
	 */
	private boolean error = false;
	/**
	 * Written by the SurfaceTexture callback and cleared by draw; both sides synchronize on this
	 * actor.
	 */
	private boolean frameAvailable = false;
	private SurfaceTexture surfaceTexture;
	private MediaPlayer mediaPlayer;
	private boolean meshShared = false;

	private String vertexShader = "attribute highp vec4 a_position; \n"
		+ "attribute highp vec2 a_texCoord0;" + "uniform highp mat4 camTransform;"
		+ "varying highp vec2 varTexCoordinate;" + "void main() \n" + "{ \n"
		+ " gl_Position = camTransform * a_position; \n" + " varTexCoordinate = a_texCoord0;\n"
		+ "} \n";
	/**
	 * The samplerExternalOES sampler and the extension line are required to read a texture fed by
	 * a SurfaceTexture; a plain sampler2D cannot sample it.
	 */
	private String fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
		+ "uniform samplerExternalOES texture;" + "varying highp vec2 varTexCoordinate;"
		+ "void main()                 \n" + "{                           \n"
		+ "  gl_FragColor = texture2D(texture, varTexCoordinate);    \n" + "}";
	private int[] textureIds = new int[1];
	private int primitiveType = GL20.GL_TRIANGLES;

	// Guards the media player that is created on the main thread
	private Object lock = new Object();
	private Context context;
	private final Affine2 transform = new Affine2();
	private final Matrix4 transformMatrix = new Matrix4();
	static private Handler mainHandler;

	public VideoActor() {
		// The cast ties this actor to the Android backend; the context is used to open asset file
		// descriptors in load.
		this.context = (AndroidApplication)Gdx.app;
		initialize();
	}

	private void initialize() {
		shader = new ShaderProgram(vertexShader, fragmentShader);
		bindTexture();
		// Four vertices of position (3 floats) plus texture coordinates (2 floats) give 20 floats,
		// and six indices form two triangles.
		mesh = new Mesh(true, 4, 6, VertexAttribute.Position(), VertexAttribute.TexCoords(0));

		// Every position starts at the origin, so the quad has no area until updateVertices sizes
		// it.
		mesh.setVertices(new float[] {0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		mesh.setIndices(new short[] {0, 1, 2, 2, 3, 0});
		createPlayer();
	}

	private void createPlayer() {
		if (mainHandler == null) {
			synchronized (Handler.class) {
				// Created once and shared by every instance, because the field is static.
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		// The player is built on the main thread; notify wakes setupPlayer if it is already
		// waiting on the lock.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					mediaPlayer = new MediaPlayer();
					lock.notify();
				}
			}
		});
	}

	@Override
	public void load(FileHandle fileHandle) {

		// setupPlayer blocks until the posted player exists; it returns false only if that wait is
		// interrupted, and then nothing is loaded.
		if (setupPlayer()) {
			try {
				// Internal files are APK assets with no file path, so they are opened through an
				// AssetFileDescriptor with offset and length; any other file type is passed by
				// path.
				if (fileHandle.type() == Files.FileType.Internal) {
					AssetFileDescriptor afd = context.getAssets().openFd(fileHandle.path());
					try {
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
							afd.getLength());
					}
					finally {
						// The player keeps its own copy of the descriptor.
						afd.close();
					}
				}
				else {
					mediaPlayer.setDataSource(fileHandle.path());
				}
				// The player holds the surface itself, so this reference is released at once.
				Surface surface = new Surface(surfaceTexture);
				mediaPlayer.setSurface(surface);
				surface.release();

				// Returns at once; the prepared listener later sizes the quad and sets prepared,
				// which draw, play and pause depend on.
				mediaPlayer.prepareAsync();

				// Removing before adding keeps a single registration when load is called more than
				// once.
				Gdx.app.removeLifecycleListener(lifecycleListener);
				Gdx.app.addLifecycleListener(lifecycleListener);
			}
			catch (Exception e) {
				// Failures are only printed, so prepared stays false and draw keeps skipping this
				// actor.
				System.out.println(fileHandle.path());
				e.printStackTrace();
			}
		}
	}

	private boolean setupPlayer() {
		if (mediaPlayer == null) {
			synchronized (lock) {
				// Wait for the media player
				while (mediaPlayer == null) {
					try {
						lock.wait();
					}
					catch (InterruptedException e) {
						return false;
					}
				}
			}
		}
		// reset returns the player to idle so a new source can be set, which lets load be called
		// again; clearing error re-enables drawing for the new clip.
		mediaPlayer.reset();
		error = false;
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				updateVertices();

				prepared = true;

				if (preparedCallback != null) {
					preparedCallback.run();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				error = true;
				Log.e("VideoPlayer", String.format("Error occured: %d, %d\n", what, extra));
				// Returning false makes MediaPlayer also call the completion listener, so
				// completionCallback runs after an error too.
				return false;
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (completionCallback != null) {
					completionCallback.run();
				}
			}
		});

		return true;
	}

	/**
	 * Each vertex is x, y, z, u, v: corners (0,0), (w,0), (w,h), (0,h) get UVs (0,1), (1,1),
	 * (1,0), (0,0), so v runs opposite to y; e.g. a 320x180 actor covers 0..320 by 0..180 in local
	 * units.
	 */
	private void updateVertices() {
		// Stretches the quad to the actor's size
		mesh.setVertices(new float[] {0, 0, 0, 0, 1, getWidth(), 0, 0, 1, 1, getWidth(),
			getHeight(), 0, 1, 0, 0, getHeight(), 0, 0, 0});
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		updateVertices();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (!error && prepared) {
			// updateTexImage latches the newest frame into the texture and must run on the GL
			// thread, which draw does. Errors are ignored and the flag is cleared either way.
			synchronized (this) {
				if (frameAvailable) {
					try {
						surfaceTexture.updateTexImage();
					}
					catch (Exception e) {
					}
					frameAvailable = false;
				}
			}
			// Ending the batch flushes its pending sprites before the custom shader draws, and
			// begin restores it for the actors drawn after this one.
			batch.end();
			shader.begin();
			// The projection is copied into a new matrix, so mul changes the copy rather than the
			// batch's projection matrix.
			shader.setUniformMatrix("camTransform", new Matrix4(batch.getProjectionMatrix())
				.mul(computeWorldTransform()));
			mesh.render(shader, primitiveType);
			shader.end();
			batch.begin();
		}
	}

	/**
	 * Cached reflective handle to Group's worldTransform, looked up on the first draw that needs
	 * it.
	 */
	Field worldTransformField;

	protected Matrix4 computeWorldTransform() {
		Affine2 transform = this.transform;

		float originX = getOriginX();
		float originY = getOriginY();

		float rotation = getRotation();
		float scaleX = getScaleX();
		float scaleY = getScaleY();

		// Translates to position plus origin, then rotates and scales, then shifts back by the
		// origin; e.g. origin (50,50) at position (10,10) pivots around (60,60).
		transform.setToTrnRotScl(getX() + originX, getY() + originY, rotation, scaleX, scaleY);

		if (originX != 0 || originY != 0) transform.translate(-originX, -originY);

		Group parentGroup = getParent();
		// Skips groups with transform turned off and uses the nearest ancestor that has it on.
		while (parentGroup != null && !parentGroup.isTransform()) {
			parentGroup = parentGroup.getParent();
		}
		// Applies the world transform of the nearest transforming parent, read via reflection
		if (parentGroup != null) {
			try {
				if (worldTransformField == null) {
					// The field is not public, so it is made accessible once; any failure leaves
					// only the local transform applied.
					worldTransformField = Group.class.getDeclaredField("worldTransform");
					worldTransformField.setAccessible(true);
				}
				Affine2 groupTransform = (Affine2)worldTransformField.get(parentGroup);

				// preMul gives parent × local, so the actor's own transform is applied first and
				// the parent's after it.
				transform.preMul(groupTransform);

			}
			catch (Exception e) {

			}
		}

		transformMatrix.set(transform);

		return transformMatrix;
	}

	@Override
	public void stopPlayback() {
		// Marking the actor errored and unprepared stops draw from rendering; a later load clears
		// error again through setupPlayer.
		StorageManager.getInstance().setVideoPlaying(false);
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		paused = true;
		prepared = false;
		error = true;
	}

	@Override
	public void onResume() {
		// On resume, an existing SurfaceTexture only needs its texture name bound again.
		bindTexture();
	}

	private void bindTexture() {
		if (surfaceTexture == null) {
			// The first call creates one texture on unit 0, binds it as an external OES target and
			// wraps it in a SurfaceTexture that reports frames to this actor.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glGenTextures(1, textureIds, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
			surfaceTexture = new SurfaceTexture(textureIds[0]);
			surfaceTexture.setOnFrameAvailableListener(this);
		}
		else {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {
			frameAvailable = true;
		}
	}

	@Override
	public void pause() {
		// pause and play act only after preparation finishes; before that they do nothing.
		if (prepared) {
			paused = true;
			mediaPlayer.pause();
			StorageManager.getInstance().setVideoPlaying(false);
		}
	}

	@Override
	public void play() {
		if (prepared) {
			mediaPlayer.start();
			paused = false;
			StorageManager.getInstance().setVideoPlaying(true);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// Teardown runs only while a player exists: stop, then reset and release, while GL objects
		// are freed on the GL thread.
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.reset();
			mediaPlayer.release();
			// Detaching and releasing are posted so they happen on the GL thread, and the texture is
			// deleted after the detach.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					surfaceTexture.detachFromGLContext();
					surfaceTexture.release();
					GLES20.glDeleteTextures(1, textureIds, 0);
				}
			});
			if (shader != null) {
				shader.dispose();
			}
			if (!meshShared && mesh != null) {
				mesh.dispose();
			}
			// Nulling the player makes a repeated dispose a no-op, and the query methods then
			// return defaults such as false and 0.
			mediaPlayer = null;
		}
	}

	@Override
	public void setCompletionCallback(Runnable completionCallback) {
		this.completionCallback = completionCallback;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void setPreparedCallback(Runnable preparedCallback) {
		this.preparedCallback = preparedCallback;
	}

	@Override
	public void seekTo(int ms) {
		// Ignored when no player exists.
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(ms);
		}
	}

	@Override
	public int getPosition() {
		// Returns 0 before the player is created and after dispose.
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}
}
