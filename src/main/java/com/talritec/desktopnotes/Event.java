/*
 * Static event bus: listeners register once, and sendEvent calls each of them with an EventId and
 * arguments, always on the main thread. Calls from another thread are posted to the main looper.
 * Calls on the main thread run at once, before sendEvent returns.
 */
package com.talritec.desktopnotes;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Event {
	public interface OnEventListener {
		public void onEvent(EventId id,Object[] param);
	}
	
	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private static ArrayList<OnEventListener> listeners = new ArrayList<OnEventListener>(); 
	
	public static void addListener( OnEventListener listener ){
		synchronized (listeners) {
			if( ! listeners.contains(listener) )
				listeners.add(listener);
		}
	}
	
	public static void removeAllListener(){
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	public static void removeListener( OnEventListener listener ){
		synchronized (listeners) {
			if( listeners.size() > 0 ){
				for( int i=0;i<listeners.size();i++ ){
					if( listener == listeners.get(i) ){
						listeners.remove(i);
						// Stepping back after a removal keeps the element that shifted into slot i
						// from being skipped.
						i--;
						continue;
					}
				}
			}
		}
	}
	
	public static void sendEvent( final EventId eventId,final Object...param ){
		if( eventId == null ){
			return;
		}
		if( listeners.size() > 0 ){
			// Null event ids are dropped above; with no listeners, nothing is posted.
			if( Looper.getMainLooper() != Looper.myLooper() ){
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						synchronized (listeners) {
							for( OnEventListener listener:listeners ){
								if( listener != null ){
									listener.onEvent(eventId, param);
								}
							}
						}
					}
				});
			}else{
				synchronized (listeners) {
					for( OnEventListener listener:listeners ){
						if( listener != null ){
							listener.onEvent(eventId, param);
						}
					}
				}
			}
		}
	}
	
}
