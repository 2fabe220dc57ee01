/*
 * Drives the notification endpoint through MockMvc inside a full Spring Boot context, then
 * inspects the desktop system tray for the icons that result, finding them by tooltip text. Every
 * request must be answered with the plain body "ok", whatever happens to the tray. All tests see
 * the same tray, so each test that adds an icon posts status -1 at its end to remove it, since a
 * leftover icon would change the counts other tests read. SystemTray.getSystemTray throws on a
 * platform without tray support, so these tests need a desktop session.
 */
package com.dorvorio.deviceCenter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class NotificationControllerTest
{
    @Autowired
    private MockMvc mvc;

    /**
     * Fails the test unless the response body is exactly "ok"; the status code is not checked.
     */
    private void notify(String body) throws Exception
    {
        mvc.perform(post("/rest/notification").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(content().string("ok"));
    }

    /**
     * Returns every icon whose tooltip equals the caption; calling equals on the caption keeps
     * icons with no tooltip from throwing.
     */
    private static TrayIcon[] icons(String caption)
    {
        return Arrays.stream(SystemTray.getSystemTray().getTrayIcons())
                .filter(icon -> caption.equals(icon.getToolTip()))
                .toArray(TrayIcon[]::new);
    }

    @Test
    void serviceIconIsInTheTrayAfterStart()
    {
        // Exactly one such icon must already be present when the context starts, before any
        // notification has been posted.
        assertEquals(1, icons("CBS Gui Service").length);
    }

    @Test
    void mobileIconIsAddedChangedAndRemoved() throws Exception
    {
        notify("{\"appId\":1,\"status\":1,\"text\":\"Phone connected\"}");
        TrayIcon[] added = icons("CBS Device Center");
        assertEquals(1, added.length);
        // Kept so the image after the status change can be compared by identity.
        Image connected = added[0].getImage();

        notify("{\"appId\":1,\"status\":0,\"text\":\"Phone disconnected\"}");
        TrayIcon[] changed = icons("CBS Device Center");
        assertEquals(1, changed.length);
        // The status change must update the existing TrayIcon object in place, not remove it and
        // add a new one.
        assertSame(added[0], changed[0]);
        assertNotSame(connected, changed[0].getImage());

        // Status -1 removes the app's icon entirely rather than changing its image again.
        notify("{\"appId\":1,\"status\":-1,\"text\":\"Stopped\"}");
        assertEquals(0, icons("CBS Device Center").length);
    }

    @Test
    void twilioAndDeliveryIconsAreAddedAndRemoved() throws Exception
    {
        notify("{\"appId\":2,\"status\":1,\"text\":\"Call\"}");
        // No text field here, so an icon is still added when text is absent.
        notify("{\"appId\":3,\"status\":1}");
        assertEquals(1, icons("CBS Twilio").length);
        assertEquals(1, icons("CBS Delivery Service").length);

        // Removing app 2's icon must leave app 3's icon untouched.
        notify("{\"appId\":2,\"status\":-1,\"text\":\"Bye\"}");
        assertEquals(0, icons("CBS Twilio").length);
        assertEquals(1, icons("CBS Delivery Service").length);
        notify("{\"appId\":3,\"status\":-1,\"text\":\"Bye\"}");
        assertEquals(0, icons("CBS Delivery Service").length);
    }

    @Test
    void bodyThatIsNotJsonIsAnsweredOkAndAddsNoIcon() throws Exception
    {
        // Counts all icons rather than one caption, so an icon added under any tooltip would fail
        // the test.
        int before = SystemTray.getSystemTray().getTrayIcons().length;
        notify("appId=1&status=1");
        assertEquals(before, SystemTray.getSystemTray().getTrayIcons().length);
    }
}
