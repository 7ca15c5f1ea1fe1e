/*
 * Starts the game in a 480 by 800 desktop window, capped at 60 frames per second in the
 * foreground, with Trex given a PlayGamesStandIn as its GoogleService.
 */
package com.quadevio.trex.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.quadevio.trex.Trex;
import com.quadevio.trex.stubs.PlayGamesStandIn;

public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Trex");
        config.setWindowedMode(480, 800);
        config.setForegroundFPS(60);
        new Lwjgl3Application(new Trex(new PlayGamesStandIn()), config);
    }
}
