/*
 * Tests that USER packets toggle the store's mute flag through "+s" and "-s" attributes, but only
 * for the user number the store was given.
 */
package lab.ggoma.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat room's USER events (job 14's own chat): the server mutes this user, then lifts it. */
@RunWith(RobolectricTestRunner.class)
public class GGomaChatPacketTest {

    @Test
    public void muteOfThisUserIsSetAndLifted() throws Exception {
        GGomaChatStatusStore store = new GGomaChatStatusStore();
        // The user number is set before any parse, since each packet's userno is compared against
        // it.
        store.setMyUserNo("71");

        // "+s" for the matching number "71" turns the flag on.
        GGomaChatPacket.parse(GGomaChatClient.EventType.USER, new JSONObject().put("userno", "71").put("attr", "+s"), store);
        assertTrue(store.getIsShutup());
        GGomaChatPacket.parse(GGomaChatClient.EventType.USER, new JSONObject().put("userno", "72").put("attr", "-s"), store);
        assertTrue("another user's unmute leaves this one muted", store.getIsShutup());
        // Only the matching number's "-s" clears the flag.
        GGomaChatPacket.parse(GGomaChatClient.EventType.USER, new JSONObject().put("userno", "71").put("attr", "-s"), store);
        assertFalse(store.getIsShutup());
    }
}
