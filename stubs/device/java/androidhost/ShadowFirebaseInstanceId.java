// Stand-in for Firebase Cloud Messaging's registration on the device (a host service): FirebaseInstanceId gives
// this device's push token, which FCM's servers would issue; here it is TOKEN (a test may hand out another).
package androidhost;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static final String DEFAULT_TOKEN = "fcm-token-of-this-device";
    public static final String INSTANCE_ID = "fcm-instance-of-this-device";

    /** The push token FCM has given this device. */
    public static String token = DEFAULT_TOKEN;

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        String current = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return INSTANCE_ID;
            }

            @Override
            public String getToken() {
                return current;
            }
        });
    }

    @Implementation
    protected String getToken() {
        return token;
    }

    @Resetter
    public static void reset() {
        token = DEFAULT_TOKEN;
    }
}
