package lab.ggoma.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import lab.ggoma.core.GGomaScreenShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GGomaMediaServiceTest {

    @Test
    public void boundServiceAnswersThroughTheAidlProxy() throws Exception {
        GGomaMediaService service = Robolectric.buildService(GGomaMediaService.class).create().get();
        IBinder binder = service.onBind(new Intent(service, GGomaMediaService.class));
        // a binder of another process: asInterface gives the generated proxy, which marshals each call
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        IGGomaMediaService proxy = IGGomaMediaService.Stub.asInterface(remote);

        // without the capture grant it asks for it through the screen share activity
        assertFalse(proxy.isAvailable());
        Intent asked = shadowOf(service).getNextStartedActivity();
        assertEquals(GGomaScreenShareActivity.class.getName(), asked.getComponent().getClassName());
        assertFalse(proxy.isRun());
        proxy.setScreenShareEnable(true);
        assertTrue(proxy.isAvailable());
    }
}
