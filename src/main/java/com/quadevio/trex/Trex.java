/*
 * Boots the game: the constructor stores the platform's GoogleService in a static field, and
 * create loads the atlas, skin and font generator into static fields before opening GameScreen.
 * Those fields stay null until create has run.
 */
package com.quadevio.trex;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.quadevio.trex.screens.GameScreen;

public class Trex extends Game {

    public static Skin skin;
    public static FreeTypeFontGenerator freeType;
    public static TextureAtlas atlas;
    public static GoogleService googleService;

    public Trex(GoogleService googleService) {
        Trex.googleService = googleService;
    }

    @Override
    public void create() {
        atlas = new TextureAtlas(Gdx.files.internal("sprites/trex.atlas"));
        // The skin takes its images from the atlas, so the atlas must be loaded first.
        skin = new Skin(Gdx.files.internal("sprites/skin.json"), atlas);
        freeType = new FreeTypeFontGenerator(Gdx.files.internal("fonts/DejaVuSans-Bold.ttf"));
        setScreen(new GameScreen(this));
    }

    public static void exit() {
        Gdx.app.exit();
    }
}
