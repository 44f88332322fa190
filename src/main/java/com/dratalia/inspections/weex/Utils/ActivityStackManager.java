/*
 * Keeps one process-wide stack of open pages, each entry pairing a router string with a weak
 * reference to its Activity, and ties each entry to EventBus registration. addActivity pushes an
 * entry and registers the activity as a subscriber, and removeActivity drops it and unregisters
 * it. navigateUpTo pops the pages above the one with a given router, posts a MessageIntent and
 * then finishes the popped activities. exitApp finishes everything and ends the process.
 */
package com.dratalia.inspections.weex.Utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public final class ActivityStackManager {

    /**
     * The top of the stack is the most recently added page. The weak reference lets a destroyed
     * activity be garbage-collected while its entry is still here.
     */
    private Stack<Pair<String, WeakReference<Activity>>> mActivityStack;

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class StackHolder {
        private static final ActivityStackManager INSTANCE = new ActivityStackManager();
    }

    private ActivityStackManager() {
        mActivityStack = new Stack<>();
    }

    /**
     * Get the single instance.
     *
     * @return The shared activity stack manager.
     */
    public static ActivityStackManager getInstance() {
        return StackHolder.INSTANCE;
    }

    public void addActivity(@NonNull String router, @NonNull Activity activity) {
        Pair<String, WeakReference<Activity>> pair = Pair.create(router, new WeakReference<Activity>(activity));
        mActivityStack.push(pair);
        if (!EventBus.getDefault().isRegistered(activity)) {
            //注册事件
            EventBus.getDefault().register(activity);
        }
    }

    public void removeActivity(String router, Activity activity) {
        //按 Activity 实例移除，不使用路由
        Iterator<Pair<String, WeakReference<Activity>>> iterator = mActivityStack.iterator();
        while (iterator.hasNext()) {
            Pair<String, WeakReference<Activity>> pair = iterator.next();
            // Entries whose activity was already collected are skipped and stay in the stack.
            // Every matching entry is removed, not only the first.
            if (pair.second != null && pair.second.get() != null) {
                if (pair.second.get().equals(activity)) {
                    //注销事件
                    EventBus.getDefault().unregister(activity);
                    iterator.remove();
                }
            }
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public void navigateUpTo(String router, Intent upIntent) {
        //注意多线程问题
        if (TextUtils.isEmpty(router)) {
            return;
        }
        final int maxLoopTimes = mActivityStack.size();
        int i = 0;
        List<Activity> activityList = new LinkedList<>();
        // maxLoopTimes caps the walk at the starting size. Example: for a stack A, B, C with C on
        // top and router "A", C and B are unregistered and popped, then A matches, the message is
        // posted and the walk stops.
        while (!mActivityStack.isEmpty() && i++ < maxLoopTimes) {
            Pair<String, WeakReference<Activity>> pair = mActivityStack.peek();
            if (pair.first != null && !pair.first.equals(router)) {
                if (pair.second != null && pair.second.get() != null) {
                    Activity activity = pair.second.get();
                    //注销事件
                    EventBus.getDefault().unregister(activity);
                    // A task-root activity is popped and unregistered but is not finished.
                    if (!activity.isTaskRoot()) {
                        activityList.add(activity);
                    }
                }
                mActivityStack.pop();
            } else if (pair.first != null && pair.first.equals(router)) {
                //发送消息
                final MessageIntent message = new MessageIntent(upIntent);
                EventBus.getDefault().post(message);
                break;
            }
        }
        // Finishing waits until the walk ends. When these activities are destroyed, removeActivity
        // finds no entry for them because they were already popped.
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }


    public void exitApp() {
        while (!mActivityStack.isEmpty()) {
            Pair<String, WeakReference<Activity>> pair = mActivityStack.pop();
            if (pair.second != null && pair.second.get() != null) {
                pair.second.get().finish();
            }
        }
        System.exit(0);
    }
}
