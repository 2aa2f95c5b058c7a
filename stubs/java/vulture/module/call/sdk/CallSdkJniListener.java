// Stand-in for the conferencing vendor's native call SDK (libcall_sdk): the Java side its native
// engine calls back into. Each callback is run on the call module's handler thread against the
// call processor (the ICallSdkObserver).
package vulture.module.call.sdk;

import android.util.ThreadedHandler;

import com.valvirex.event.RxBus;

import java.util.List;

public class CallSdkJniListener {

    public interface Callback {
        void on(ICallSdkObserver observer);
    }

    private final ThreadedHandler handler;
    private final ICallSdkObserver observer;

    public CallSdkJniListener(ThreadedHandler handler, ICallSdkObserver observer, RxBus eventBus) {
        this.handler = handler;
        this.observer = observer;
        CallSdkJni.setListener(this);
    }

    void dispatch(final Callback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.on(observer);
            }
        });
    }

    public static class MiniRosterInfo {
        private final int participantId;
        private final String deviceId;
        private final String displayName;

        public MiniRosterInfo(int participantId, String deviceId, String displayName) {
            this.participantId = participantId;
            this.deviceId = deviceId;
            this.displayName = displayName;
        }

        public int getParticipantId() { return participantId; }
        public String getDeviceId() { return deviceId; }
        public String getDisplayName() { return displayName; }
    }

    public static class PostRosterInfo {
        private final List<MiniRosterInfo> peopleRosterElements;
        private final List<MiniRosterInfo> contentRosterElements;
        private final int contentSenderPid;

        public PostRosterInfo(List<MiniRosterInfo> people, List<MiniRosterInfo> content, int contentSenderPid) {
            this.peopleRosterElements = people;
            this.contentRosterElements = content;
            this.contentSenderPid = contentSenderPid;
        }

        public List<MiniRosterInfo> getPeopleRosterElements() { return peopleRosterElements; }
        public List<MiniRosterInfo> getContentRosterElements() { return contentRosterElements; }
        public int getContentSenderPid() { return contentSenderPid; }
    }

    public static class ConferenceMuteStateInput {
    }

    public static class InOutReminder {
    }

    public static class Speakers {
    }

    public static class AnnotationStateChanged {
    }

    public static class VideoStreamInfo {
    }
}
