/*
 * Sits between a video capturer and its observer so frames can be replaced or dropped before
 * delivery. create reads the capturer's current observer by field name through VideoCapturerMock,
 * builds a wrapper (or a subclass) around it by reflection and installs it in its place. reset
 * puts the wrapped observer back, and check, checkInterceptor and checkObserver inspect what is
 * installed. Start and stop events go straight to the inner observer. Frames pass through the
 * interceptor only when it is a CapturerInterceptorV2.
 */
package org.webrtc;

import android.util.Log;

import java.lang.reflect.Constructor;

public class CapturerObserverWrapper implements CapturerObserver {
    private static final String FIELD_OBSERVER = "capturerObserver";

    /**
     * May be null, in which case every frame is forwarded untouched.
     */
    private CapturerInterceptor interceptor;

    private CapturerObserver observer;

    protected CapturerObserverWrapper(CapturerObserver observer) {
        this.observer = observer;
    }

    public CapturerObserver getObserver() {
        return observer;
    }

    public void setObserver(CapturerObserver observer) {
        this.observer = observer;
    }

    public CapturerInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(CapturerInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onCapturerStarted(boolean b) {
        observer.onCapturerStarted(b);
    }

    @Override
    public void onCapturerStopped() {
        observer.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // A plain CapturerInterceptor is never called here. A V2 interceptor that returns null
        // stops the frame, so the inner observer never sees it.
        if (interceptor != null) {
            if (interceptor instanceof CapturerInterceptorV2) {
                videoFrame = ((CapturerInterceptorV2) interceptor).onVideoFrameCaptured(videoFrame);
                if (videoFrame == null) {
                    return;
                }
            }
        }
        observer.onFrameCaptured(videoFrame);
    }


    /**
     * clazz must declare a constructor taking a CapturerObserver. The method returns null when the
     * capturer has no observer yet or reflection fails. The installed observer is wrapped whatever
     * its type, so a second call wraps the wrapper already in place.
     */
    public static CapturerObserverWrapper create(VideoCapturerMock videoCapturer, Class<? extends CapturerObserverWrapper> clazz) {
        try {
            Object current = videoCapturer.getCapturerObserver(FIELD_OBSERVER);
            if (current != null) {
                Constructor<? extends CapturerObserverWrapper> constructor = clazz.getDeclaredConstructor(CapturerObserver.class);
                CapturerObserverWrapper newWrapper = constructor.newInstance(current);
                videoCapturer.setCapturerObserver(FIELD_OBSERVER, newWrapper);
                return newWrapper;
            }
        } catch (Exception e) {
            Log.e("RTC", "create capturer observer error", e);
        }
        return null;
    }

    public static CapturerObserverWrapper create(VideoCapturerMock videoCapturer) {
        return create(videoCapturer, CapturerObserverWrapper.class);
    }

    public static void reset(VideoCapturerMock videoCapturer) {
        try {
            Object current = videoCapturer.getCapturerObserver(FIELD_OBSERVER);
            // Removes one layer only: if wrappers are nested, the next wrapper down becomes the
            // installed observer.
            if (current instanceof CapturerObserverWrapper) {
                CapturerObserverWrapper cow = (CapturerObserverWrapper) current;
                videoCapturer.setCapturerObserver(FIELD_OBSERVER, cow.observer);
            }
        } catch (Exception e) {
            Log.e("RTC", "reset capturer observer error", e);
        }
    }

    /**
     * Returns null when the installed observer is not a wrapper or cannot be read.
     */
    public static CapturerObserverWrapper check(VideoCapturerMock videoCapturer) {
        CapturerObserverWrapper cow = null;
        try {
            Object current = videoCapturer.getCapturerObserver(FIELD_OBSERVER);
            if (current instanceof CapturerObserverWrapper) {
                cow = (CapturerObserverWrapper) current;
            }
        } catch (Exception e) {
            Log.e("RTC", "check capturer observer error", e);
        }
        return cow;
    }

    /**
     * Null when no wrapper is installed or the wrapper has no interceptor.
     */
    public static CapturerInterceptor checkInterceptor(VideoCapturerMock videoCapturer) {
        CapturerObserverWrapper cow = check(videoCapturer);
        return cow != null ? cow.interceptor : null;
    }

    /**
     * Unwraps one level: the inner observer when a wrapper is installed, otherwise the installed
     * object itself. A failed read or cast is logged and gives null.
     */
    public static CapturerObserver checkObserver(VideoCapturerMock videoCapturer) {
        CapturerObserver observer = null;
        try {
            Object current = videoCapturer.getCapturerObserver(FIELD_OBSERVER);
            if (current instanceof CapturerObserverWrapper) {
                observer = ((CapturerObserverWrapper) current).observer;
            } else {
                observer = (CapturerObserver) current;
            }
        } catch (Exception e) {
            Log.e("RTC", "check capturer observer error", e);
        }
        return observer;
    }
}
