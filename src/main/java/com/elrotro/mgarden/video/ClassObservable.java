/*
 * Keeps one process-wide Observable. Each notifyObservers() first copies MainGame's flags into its
 * tags, which ClassItem.refresh reads to mark lessons paid, then marks the object changed and
 * notifies the observers.
 */
package com.elrotro.mgarden.video;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.game.MainGame;

import java.util.Observable;
import java.util.Observer;

public class ClassObservable extends Observable {
	private static ClassObservable instance;
	
	private ClassObservable (){
		// Observable notifies only while marked changed and clears the mark afterwards, so
		// notifyObservers() below sets the mark again before every notice.
		setChanged();
	}
	
	public static ClassObservable getInstance(){
		// The lock on the class makes concurrent first calls create only one instance.
		synchronized (ClassObservable.class) {
		if(instance == null){
			instance = new ClassObservable();
		}
		}
		return instance;
	}
	
	public static void restoreTasks(){
		try {
			// Does nothing unless an app is running with a MainGame listener; any exception is
			// printed and swallowed.
			if(null != Gdx.app){
				ApplicationListener applicationListener = Gdx.app.getApplicationListener();
				if(null != applicationListener && applicationListener instanceof MainGame){
					((MainGame) applicationListener).getTags().addAll(((MainGame) applicationListener).getFlags());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		super.deleteObserver(o);
	}

	@Override
	public void notifyObservers() {
		restoreTasks();
		setChanged();
		super.notifyObservers();
	};
	
}
