/*
 * Common base for the app's screens: a Stage on a 1423x800 fillY ScalingViewport with a
 * PolygonSpriteBatch. It holds a sound player, the music it started, side insets, FlyIME key
 * filtering, back-press exit confirmation and a redirect to login when no token is stored. Tracks
 * from playMusic stay in playingMusic until they finish, until setPaused or stopAllMusic disposes
 * the playing ones, or until dispose. dispose walks the actor tree breadth-first, disposing every
 * Disposable actor, then releases audio and clears the nextStage chain; subclasses supply buildUi.
 */
package com.elrotro.mgarden.utils.widgets;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.popup.GameStage;
import com.elrotro.mgarden.video.BaseClassStage;
import com.elrotro.mgarden.popup.AvatarPreview;
import com.elrotro.mgarden.popup.HomeScreen;
import com.elrotro.mgarden.account.ui.PersonalInfoScreen;
import com.elrotro.mgarden.account.ui.SettingsScreen;
import com.elrotro.mgarden.login.LoginScreen;
import com.elrotro.mgarden.utils.classcache.AppServices;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.LinkedList;

public abstract class BaseStage extends Stage
{
    private Array<Music> playingMusic = new Array<Music>();

    public BaseStage nextStage;
    public boolean paused;
    protected AssetLoader assets =  AssetLoader.getInstance();
    protected SoundPlayer soundManager;
    protected AvatarPreview avatarPreview;

    public BaseStage()
    {
        super(new ScalingViewport(Scaling.fillY, 1423, 800),new PolygonSpriteBatch());
        // Mapping screen point (0, 0) into stage coordinates gives the stage x of the screen's
        // left edge, taken as the left inset; the right inset is the stage width minus it, as its
        // mirror.
        Vector2 vec = new Vector2();
        screenToStageCoordinates(vec);
        leftInset= vec.x;
        rightInset=getWidth() -leftInset;
        Gdx.app.log("left",""+leftInset);
        Gdx.app.log("right",""+rightInset);
        soundManager = new SoundPlayer();
    }

    /**
     * Clears each nextStage link along the chain recursively, so linked stages stop referring to
     * each other; none of them is disposed here.
     */
    public static void disposeNextStage(BaseStage stage)
    {
        if (stage == null) return;
        if (stage.nextStage != null)
        {
            BaseStage next = stage.nextStage;
            stage.nextStage = null;
            disposeNextStage(next);
        }
    }

    protected static void enableTouchRecursive(Actor actor)
    {
        if (actor != null)
        {
            actor.setTouchable(Touchable.enabled);
            if (actor instanceof Group)
            {
                for (Actor child : ((Group) actor).getChildren())
                {
                    child.setTouchable(Touchable.enabled);
                    if (child instanceof Group)
                    {
                        enableTouchRecursive(child);
                    }
                }
            }
        }
    }

    /**
     * Only on Android, reads a static field of the application class by reflection and checks its
     * value for FlyIME; any failure, such as a missing class or field or a null value, gives
     * false.
     */
    static boolean isFlyImeInput()
    {
        if(Gdx.app.getType() == Application.ApplicationType.Android) {
            try {
                Class<?> clz = Class.forName("com.elrotro.mgarden.MGardenApplication");
                Field field = clz.getDeclaredField("DEFAULT_INPUT_METHOD_NAME");
                field.setAccessible(true);
                String value = field.get(null).toString();
                return  value.contains("FlyIME");
            }
            catch (Exception ignored) { }
        }
        return false;
    }

    /**
     * The path is resolved by AssetLoader. A non-looping track removes and disposes itself when it
     * completes; a looping one stays in playingMusic until setPaused, stopAllMusic or dispose
     * releases it.
     */
    public Music playMusic(String path, boolean loop, float volume, float fadeSeconds)
    {
        Music music = Gdx.audio.newMusic(AssetLoader.getInstance().resolve(path));
        music.setLooping(loop);
        music.setVolume(volume);
        if (!loop) music.setOnCompletionListener(new Music.OnCompletionListener() {
            @Override
            public void onCompletion(Music music) {
                playingMusic.removeValue(music, true);
                music.dispose();
            }
        });
        music.play();
        playingMusic.add(music);
        return music;
    }

    public void stopAllMusic()
    {
        // Unpausing still disposes every playing track, but leaves the sound player running.
        setPaused(false);
    }

    public void openUri(URI uri)
    {
        if(avatarPreview !=null) {
            avatarPreview.setAvatar(uri);
        }
    }

    public void setPaused(boolean paused)
    {
        // Either branch below removes and disposes each track that is playing; tracks not playing
        // stay in the list, and short sounds are paused only when pausing.
        this.paused = paused;
        // walk backwards so removing an entry does not skip the next one
        for (int index = playingMusic.size - 1; index >= 0; index--)
        {
            Music music = playingMusic.get(index);
            if (music.isPlaying() )
            {
                if(Gdx.app.getType() == Application.ApplicationType.iOS && paused) {
                    playingMusic.removeValue(music, true);
                    music.dispose();
                }
                else
                {
                    playingMusic.removeValue(music, true);
                    music.dispose();
                }

            }
        }
        if (paused)
        {
            soundManager.pauseAll();
        }
    }

    public void addActors(Actor... actors)
    {
        for (Actor actor : actors)
        {
            addActor(actor);
        }
    }

    @Override
    public void dispose()
    {
        // Breadth-first walk: groups grows while it is read by index, so each child group appended
        // here is visited in a later pass; a failing dispose is printed and the walk goes on.
        LinkedList<Group> groups = new LinkedList<Group>();
        groups.add(getRoot());
        for (int i = 0; i < groups.size(); ++i)
        {
            for (Actor child: groups.get(i).getChildren())
            {
                if (child instanceof Disposable)
                {
                    try
                    {
                        ((Disposable) child).dispose();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (child instanceof Group)
                {
                    groups.add((Group) child);
                }
            }
        }
        // Groups, root included, are detached only after the walk, so no removal disturbs the
        // iteration.
        for (Actor actor : groups)
        {
            actor.remove();
        }
        // Audio goes last: the sound player stops everything, then every tracked music is disposed
        // and the list emptied.
        soundManager.stopAll();
        for (Music ms : playingMusic)
        {
            ms.dispose();
        }

        playingMusic.clear();
        disposeNextStage(this);
        super.dispose();
    }

    public abstract void buildUi();

    public void enableTouch()
    {
        try
        {
            enableTouchRecursive(getRoot());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set by keyDown and reset to -1 by every keyTyped, so -1 means no key press since the last
     * typed character.
     */
    volatile int lastKeyCode = -1;

    @Override
    public boolean keyDown(int keyCode)
    {
        lastKeyCode = keyCode;
        return super.keyDown(keyCode);
    }

    @Override
    public boolean keyTyped(char c)
    {
        boolean handled = false;
        // with FlyIME, a letter only gets through when a key press came before it
        if (((c <= 'z' && c >= 'a') || (c <= 'Z' && c >= 'A')) && isFlyImeInput())
        {
            if (-1 != lastKeyCode)
            {
                lastKeyCode = -1;
                handled = super.keyTyped(c);
            }
            else
            {
                lastKeyCode = -1;
                // Returning true without calling super drops the letter, so no actor receives it.
                handled = true;
            }
        }
        else
        {
            lastKeyCode = -1;
            try
            {
                // Any exception from the focused actor is swallowed and the character reported as
                // not handled.
                handled = super.keyTyped(c);
            }
            catch (Exception e)
            {
            }
        }
        return handled;
    }
    private long lastBackPressTime;

    /**
     * Does nothing on GameStage, HomeScreen and BaseClassStage. Elsewhere two presses less than
     * 2500 ms apart exit: a press at t=0 shows a toast, one at t=1800 exits, one at t=3000 toasts
     * again and restarts the window. lastBackPressTime starts at 0, so the first press always
     * toasts.
     */
    public void handleBack()
    {
        if((this instanceof GameStage) || (this instanceof HomeScreen)  || (this instanceof BaseClassStage)){
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < 2500) {
            AppServices.exitTime = System.currentTimeMillis();
            Gdx.app.exit();
        } else {
            // The toast asks the user to press back once more to exit.
            Toast.show(this, "再按一次返回键退出");
        }
        lastBackPressTime = now;
    }

    /**
     * Share of width left after removing the left inset from both sides; e.g. width 1423 and left
     * inset 100 give (1423 - 200) / 1423, about 0.86.
     */
    public float getUsableRatio()
    {
        return (getWidth() - getLeftInset() * 2) / getWidth() * 1.0f;
    }

    private float leftInset;
    private float rightInset;

    public float getLeftInset() {
        return leftInset;
    }

    public float getRightInset() {
        return rightInset;
    }

    /**
     * Returns the live list, so changes by callers affect the music this stage later disposes.
     */
    public Array<Music> getMusicList() {
        return playingMusic;
    }

    // without a stored token, switch to the login stage
    protected void ensureLoggedIn() {
        try {
            Preferences preferences = Gdx.app.getPreferences("user");
            String token = preferences.getString("token", null);
            if (token == null)
            {
                // First time: create the login stage, mark it required, attach it to the loading
                // stage, then switch to the loading stage.
                if (MainGame
                        .getInstance().loginScreen == null) {
                    MainGame
                            .getInstance().loginScreen =
                            new LoginScreen();
                    MainGame
                            .getInstance().loginScreen.setLoggedInElsewhere(true);
                    MainGame
                            .getInstance().loadingStage.load(MainGame
                                    .getInstance().loginScreen);
                    BaseStage currentStage = MainGame
                            .getInstance().getScreen();
                    ScreenTransition.lastTransitionTime = 0;
                    ScreenTransition.start(
                            currentStage,
                            MainGame
                                    .getInstance().loadingStage,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The callback given to the transition disposes this stage
                                    // unless it is a SettingsScreen or PersonalInfoScreen.
                                    if (!((BaseStage.this instanceof SettingsScreen)))
                                        if(!((BaseStage.this instanceof PersonalInfoScreen)))
                                        BaseStage.this.dispose();
                                }
                            });
                } else if (MainGame
                        .getInstance().getScreen() !=
                        MainGame
                                .getInstance().loginScreen) {
                    BaseStage currentStage = MainGame
                            .getInstance().getScreen();
                    MainGame
                            .getInstance().loginScreen.setLoggedInElsewhere(true);
                    ScreenTransition.lastTransitionTime = 0;
                    ScreenTransition.start(
                            currentStage,
                            MainGame
                                    .getInstance().loginScreen,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!((BaseStage.this instanceof SettingsScreen)))
                                        if(!((BaseStage.this instanceof PersonalInfoScreen)))
                                        BaseStage.this.dispose();
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, and the current screen stays as it is.
            e.printStackTrace();
        }
    }
}
