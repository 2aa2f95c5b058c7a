package com.valvirex.event;

import android.log.L;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event bus over a single PublishSubject; sticky events are also kept by id and replayed to new
 * subscribers.
 */
public class RxBus {

    private static final String TAG = "Rxbus";

    private final Scheduler scheduler;
    private final boolean debug;
    private final boolean enforceOrder;

    private final Map<Integer, MessageFactory> stickyEvents;
    private final Subject<MessageFactory> subject;



    private RxBus(Scheduler scheduler, boolean debug, boolean enforceOrder) {
        this.scheduler = scheduler;
        this.debug = debug;
        this.enforceOrder = enforceOrder;

        // posts come from several threads (the call thread, io), so the subject is serialized
        this.subject = PublishSubject.<MessageFactory>create().toSerialized();
        this.stickyEvents = new ConcurrentHashMap<>();
    }


    public void post(final MessageFactory event) {
        L.i(TAG, "post: " + event);
        subject.onNext(event);
    }

    public void postSticky(final MessageFactory event) {
        L.i(TAG, "postSticky: " + event);
        // Keeps only the latest sticky event per id, replacing any earlier one.
        stickyEvents.put(event.getId(), event);
        subject.onNext(event);
    }



    public Disposable subscribe3(Integer[] interests, Consumer<MessageFactory> consumer) {
        return subscribe2(interests, consumer, scheduler);
    }

    public Disposable subscribe2(Integer[] interests, Consumer<MessageFactory> consumer,
                                 Scheduler scheduler) {
        // With enforceOrder set, interests must be in ascending order, or IllegalArgumentException
        // is thrown.
        if (enforceOrder) {
            checkOrder(interests);
        }
        // A null scheduler falls back to the bus-wide one.
        Scheduler actualScheduler = scheduler != null ? scheduler : this.scheduler;
        // Replays the stored sticky event for each interest in array order; ids with nothing
        // stored are skipped.
        Observable<MessageFactory> stickyEvent = Observable.fromArray(interests)
                .observeOn(actualScheduler)
                .filter(stickyEvents::containsKey)
                .map(stickyEvents::get).filter(RxBus::isNonNull);
        // The sticky replay's Disposable is not returned, so disposing the result only stops live
        // events.
        subscribeTo(consumer, stickyEvent);
        // The live subscription starts after the sticky replay is set up, so an event posted in
        // between can reach the consumer as well as its sticky copy.
        return subscribeTo(consumer, observeOn2(event -> containsId(interests, event), actualScheduler));

    }

    private static boolean isNonNull(MessageFactory object) throws Exception {
        return object != null;
    }

    private boolean containsId(Integer[] interests, MessageFactory event) throws Exception {
        return indexOfId(interests, event.getId()) >= 0;
    }

    private int indexOfId(Integer[] interests, int id) {
        for (int i = 0; i < interests.length; i++) {
            // Compares an Integer with an int by value through unboxing; a null entry throws
            // NullPointerException.
            if (interests[i] == id) {
                return i;
            }
        }
        return -1;
    }


    private Disposable subscribeTo(Consumer<MessageFactory> consumer, Observable<MessageFactory> event) {
        if (debug) {
            // Logging runs before the consumer for each event.
            event = event.doOnNext(dispatchWithLog(consumer));
        }
        return event.subscribe(consumer);
    }



    private Consumer<MessageFactory> dispatchWithLog(final Consumer<MessageFactory> consumer) {
        return event -> logDispatchTo(consumer, event);
    }

    private static void logDispatchTo(Consumer consumer, MessageFactory event) throws Exception {
        L.d(TAG, String.format("dispatch event %s to %s", event, consumer));
    }

    public Observable<MessageFactory> observeSticky(Integer interest) {
        // Emits the stored sticky event first, if any, then live events with the same id; the live
        // stream is only subscribed once the sticky part completes.
        Observable<MessageFactory> stickyEvent =
                Observable.just(interest).filter(stickyEvents::containsKey)
                        .map(stickyEvents::get).filter(RxBus::hasEvent)
                        .concatWith(observeOn2(event -> idMatches(interest, event), scheduler));
        if (debug) {
            stickyEvent = stickyEvent.doOnNext(RxBus::logEvent);
        }
        return stickyEvent;
    }

    private static boolean hasEvent(MessageFactory object) throws Exception {
        return object != null;
    }

    private static boolean idMatches(Integer interest, MessageFactory event)
            throws Exception {
        // The Integer is unboxed for comparison, so a null interest throws NullPointerException.
        return interest == event.getId();
    }

    private static void logEvent(MessageFactory event) throws Exception {
        L.d(TAG, String.format("dispatch event %s", event));
    }

    private Observable<MessageFactory> observeOn2(Predicate<MessageFactory> predicate, Scheduler scheduler) {
        // PublishSubject does not replay, so subscribers see only events posted after they
        // subscribe.
        return subject.observeOn(scheduler).filter(predicate::test);
    }

    private void checkOrder(Integer[] interests) {
        Integer[] copy = Arrays.copyOf(interests, interests.length);
        Arrays.sort(copy);
        if (!Arrays.equals(copy, interests)) {
            throw new IllegalArgumentException("interests should be ordered");
        }
    }

    public void removeAllStickies() {
        L.i(TAG, "removeAllStickies");
        // Only stops future replays; events already delivered are unaffected.
        stickyEvents.clear();
    }

    public static class Builder {

        private Scheduler scheduler;
        private boolean debug;
        private boolean enforceOrder;


        public Builder setScheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }


        public RxBus build() {
            // Defaults to the io scheduler; debug and enforceOrder stay false because the builder
            // has no setters for them.
            Scheduler actualScheduler = scheduler != null ? scheduler : Schedulers.io();
            return new RxBus(actualScheduler, debug, enforceOrder);
        }
    }
}
