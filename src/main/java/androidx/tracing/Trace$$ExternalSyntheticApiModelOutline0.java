package androidx.tracing;

import android.adservices.signals.UpdateSignalsRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import java.util.List;

/**
 * Each method wraps one use of a platform class that may not exist on older devices. Call these
 * only where that class is available at runtime.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ TracingConfig.Builder m_5() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ List m$1(GetTopicsResponse getTopicsResponse) {
        return getTopicsResponse.getEncryptedTopics();
    }

    /**
     * Does nothing and returns nothing, so calling it has no effect.
     */
    public static /* synthetic */ void m_7() {
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * Callers can keep the value typed as Object. A wrong type throws ClassCastException here
     * rather than in the caller.
     */
    public static /* synthetic */ GetTopicsResponse m(Object obj) {
        return (GetTopicsResponse) obj;
    }

    public static /* synthetic */ Topic m_3(Object obj) {
        return (Topic) obj;
    }

    public static /* synthetic */ TopicsManager m_4(Object obj) {
        return (TopicsManager) obj;
    }

    public static /* synthetic */ UpdateSignalsRequest.Builder m(Uri uri) {
        return new UpdateSignalsRequest.Builder(uri);
    }

    /**
     * Returns the Class literal without the caller naming TopicsManager itself.
     */
    public static /* synthetic */ Class m_6() {
        return TopicsManager.class;
    }

    public static /* synthetic */ GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }
}
