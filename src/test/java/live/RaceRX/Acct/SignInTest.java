/*
 * Starts the sign-in window from STARTUP on the event thread and expects OFFLINE_DEMO with a Start
 * Program button. It then clicks the button and expects LICENSED, a visible main window without
 * the demo title, and the sign-in window disposed.
 */
package live.RaceRX.Acct;

import live.RaceRX.Components;
import live.RaceRX.CrewChief;
import org.junit.jupiter.api.Test;

import javax.swing.*;
import java.awt.*;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SignInTest {

    @Test
    void offlineStartOffersTheMainWindow() throws Exception {
        // A one-element array carries the window out of the lambda, which runs on the event
        // thread.
        SignIn[] signIn = new SignIn[1];
        SwingUtilities.invokeAndWait(() -> {
            signIn[0] = new SignIn();
            signIn[0].transitionTo(SignIn.LicenseState.STARTUP);
        });
        assertEquals(SignIn.LicenseState.OFFLINE_DEMO, signIn[0].getCurrentState());
        assertTrue(signIn[0].isVisible());
        JButton start = Components.find(signIn[0].getContentPane(), JButton.class, button -> "Start Program".equals(button.getText()));
        assertNotNull(start);

        SwingUtilities.invokeAndWait(start::doClick);
        assertEquals(SignIn.LicenseState.LICENSED, signIn[0].getCurrentState());
        CrewChief mainWindow = null;
        // The main window may not be showing when the click returns, so the open frames are polled
        // up to 100 times, 100 ms apart.
        for (int i = 0; i < 100 && mainWindow == null; i++) {
            Thread.sleep(100);
            mainWindow = (CrewChief) Arrays.stream(Frame.getFrames())
                    .filter(frame -> frame instanceof CrewChief && frame.isVisible()).findFirst().orElse(null);
        }
        assertNotNull(mainWindow);
        assertFalse(mainWindow.getTitle().startsWith("**DEMO MODE**"));
        assertFalse(signIn[0].isDisplayable());
        mainWindow.dispose();
    }
}
