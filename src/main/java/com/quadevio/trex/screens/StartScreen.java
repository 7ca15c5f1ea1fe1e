/*
 * Holds the game and a stage with a 480×800 extending viewport; render only calls the base
 * implementation, and the stage is never drawn or acted here.
 */
package com.quadevio.trex.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

public class StartScreen extends ScreenAdapter {

    private Game game;
    private Stage stage;

    public StartScreen(Game game) {
        this.game = game;
        ExtendViewport viewport = new ExtendViewport(480, 800);
        stage = new Stage(viewport);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
    }
}
