/*
 * Static helpers that each wrap a single Android platform call: a builder or object constructor, a
 * getter on GetTopicsResponse, a cast from Object, or a class literal. No state is shared and no
 * call order is required. Each method passes its arguments straight through and returns the
 * platform object unchanged.
 */
package androidx.tracing;

import android.adservices.signals.UpdateSignalsRequest;
import android.adservices.topics.EncryptedTopic;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The flags value reaches JobInfo.TriggerContentUri without any checking here.
     */
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static List<EncryptedTopic> getEncryptedTopics(GetTopicsResponse response) {
        return response.getEncryptedTopics();
    }

    public static void noOp() {
    }

    public static void doNothing() {
    }

    /**
     * These casts throw ClassCastException when value has another runtime type; a null value
     * passes through and comes back as null.
     */
    public static GetTopicsResponse asGetTopicsResponse(Object value) {
        return (GetTopicsResponse) value;
    }

    public static Topic asTopic(Object value) {
        return (Topic) value;
    }

    public static TopicsManager asTopicsManager(Object value) {
        return (TopicsManager) value;
    }

    /**
     * The uri is handed straight to the UpdateSignalsRequest.Builder constructor.
     */
    public static UpdateSignalsRequest.Builder newUpdateSignalsRequestBuilder(Uri uri) {
        return new UpdateSignalsRequest.Builder(uri);
    }

    public static Class<TopicsManager> getTopicsManagerClass() {
        return TopicsManager.class;
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
}
