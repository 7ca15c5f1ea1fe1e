/*
 * Runs the play screen on a 480×800 fitted stage holding a road, the hero, a score label, a start
 * button and two service buttons. The constructor builds the widgets, the collider polygon, the
 * road listener and the sounds. It then calls resetGame to place a fresh road and hero, and
 * initGoogleService to log in when a stored preference asks for it. A button click calls start,
 * which brings the hero in and starts a timer that adds score. Each frame, render moves the
 * collider to the hero and, on a road collision, sets the die flag, which is shared with the
 * cactus listener so scoring stops until the next reset.
 */
package com.quadevio.trex.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.quadevio.trex.GoogleService;
import com.quadevio.trex.Trex;
import com.quadevio.trex.ui.Hero;
import com.quadevio.trex.ui.Road;
import com.quadevio.trex.util.UIUtils;

public class GameScreen extends ScreenAdapter {

    private Game game;
    private Stage stage;
    private ShapeRenderer render = new ShapeRenderer();
    private Hero hero;
    private Road road;
    /**
     * True from a collision until resetGame; while set, render skips collision tests and cactus
     * passes add no score.
     */
    private boolean die;
    /**
     * Hero outline in the hero's local coordinates; render translates it to the hero's position
     * before each collision test.
     */
    private Polygon heroPolygon = new Polygon();
    private TextButton btStart;
    private boolean first = true;
    private Label lScore;
    private int score;
    private Task incScoreTask;

    private Drawable drawableBtLbGrey;
    private Drawable drawableBtLbGreen;
    private Drawable drawableBtAmGrey;
    private Drawable drawableBtAmGreen;

    private ImageButton btLb;
    private ImageButton btAm;

    private Road.RoadListener roadListener;
    private Sound soundMilestone;
    private Sound soundOver;

    public GameScreen(Game game) {
        this.game = game;
        // Sets the global clear colour, a light grey, that render's glClear fills the screen with.
        Gdx.gl.glClearColor(0.95f, 0.95f, 0.95f, 1);
        stage = new Stage();
        stage.setDebugAll(false);
        Camera camera = stage.getCamera();
        // The stage works in a 480×800 virtual space, so every position below is in these units
        // and is scaled to the window on resize.
        FitViewport viewport = new FitViewport(480, 800, camera);
        stage.setViewport(viewport);
        Gdx.input.setInputProcessor(stage);
        // Back and menu keys are caught so the system does not act on them; render handles back
        // itself.
        Gdx.input.setCatchBackKey(true);
        Gdx.input.setCatchMenuKey(true);

        // Button start
        TextButton.TextButtonStyle textButtonStyle = Trex.skin.get(TextButton.TextButtonStyle.class);
        TextButton.TextButtonStyle textButtonStyleGreen = new TextButton.TextButtonStyle(textButtonStyle);
        textButtonStyleGreen.fontColor = Color.WHITE;

        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        // The generated font has glyphs only for these letters, so the button text must stay
        // within S, T, A, R and E in either case.
        parameter.characters = "STARTstartRESTARTrestart";
        parameter.size = 30;
        BitmapFont font = Trex.freeType.generateFont(parameter);
        textButtonStyleGreen.font = font;

        btStart = new TextButton("START", textButtonStyleGreen);
        btStart.setSize(200, 60);
        btStart.setY(100);
        UIUtils.centerX(btStart, stage);
        stage.addActor(btStart);

        btStart.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // The constructor has already run resetGame, so only the second and later clicks
                // need a fresh road and hero.
                if (!first) { // reset game
                    resetGame();
                }
                first = false;
                start();
            }
        });

        // Label score
        LabelStyle labelStyle = Trex.skin.get(LabelStyle.class);
        LabelStyle labelStyle2 = new LabelStyle(labelStyle);
        labelStyle2.font = new BitmapFont(Gdx.files.internal("sprites/arcadeclassic_20.fnt"));
        labelStyle2.fontColor = Color.BLACK;
        lScore = new Label("", labelStyle2);
        lScore.setPosition(230, 600);
        stage.addActor(lScore);

        drawableBtLbGrey = new SpriteDrawable(new Sprite(new Texture(Gdx.files.internal("sprites/games_leaderboards.png"))));
        drawableBtLbGreen = new SpriteDrawable(new Sprite(new Texture(Gdx.files.internal("sprites/games_leaderboards_green.png"))));
        drawableBtAmGrey = new SpriteDrawable(new Sprite(new Texture(Gdx.files.internal("sprites/games_achievements.png"))));
        drawableBtAmGreen = new SpriteDrawable(new Sprite(new Texture(Gdx.files.internal("sprites/games_achievements_green.png"))));

        btLb = new ImageButton(drawableBtLbGrey);
        btLb.pack();
        btLb.setPosition(10, 740);
        stage.addActor(btLb);

        btAm = new ImageButton(drawableBtAmGrey);
        btAm.pack();
        btAm.setPosition(70, 740);
        stage.addActor(btAm);

        btLb.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (Trex.googleService.isLogin()) {
                    Trex.googleService.openLeadbolt();
                } else {
                    // The preference is stored and flushed first because initGoogleService logs in
                    // only when it is true; it also stays set for later launches.
                    Gdx.app.getPreferences("config").putBoolean("google_login", true).flush();
                    initGoogleService();
                }
            }
        });

        btAm.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (Trex.googleService.isLogin()) {
                    Trex.googleService.openAchievement();
                } else {
                    Gdx.app.getPreferences("config").putBoolean("google_login", true).flush();
                    initGoogleService();
                }
            }
        });

        // Collider hero
        render.setAutoShapeType(true);
        // x,y pairs relative to the hero's bottom-left corner, spanning about 80 by 98 units.
        heroPolygon.setVertices(new float[]{
                0, 33,
                17, 17,
                20, 0,
                50, 0,
                50, 10,
                52, 22,
                76, 63,
                80, 63,
                80, 82,
                62, 88,
                65, 86,
                65, 98,
                50, 98,
                40, 83,
                35, 58,
                16, 42,
                5, 58,
                0, 58
        });

        // event in road
        roadListener = new Road.RoadListener() {
            @Override
            public void onCactusPass() {
                // A pass after death adds nothing; otherwise it adds 100, so 340 becomes 440.
                if (!die) {
                    // add score
                    score += 100;
                    setScore(score);
                }
            }
        };

        // sound
        soundMilestone = Gdx.audio.newSound(Gdx.files.internal("audio/game_milestone.ogg"));
        soundOver = Gdx.audio.newSound(Gdx.files.internal("audio/game_over.ogg"));

        // Must come after the listener and label setup, because resetGame attaches roadListener
        // and setScore writes to lScore; initGoogleService restyles buttons that must already
        // exist.
        resetGame(); // reset game
        initGoogleService();
    }

    /**
     * Does nothing unless google_login is stored as true; on success the callbacks give both
     * buttons their green icons, and on failure their grey ones, by replacing imageUp in each
     * button's style.
     */
    private void initGoogleService() {
        boolean googleLogin = Gdx.app.getPreferences("config").getBoolean("google_login");
        if (googleLogin) {
            Trex.googleService.login(new GoogleService.LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    Gdx.app.log("TREX", "onLoginSuccess");
                    ImageButtonStyle style = btLb.getStyle();
                    style.imageUp = drawableBtLbGreen;

                    style = btAm.getStyle();
                    style.imageUp = drawableBtAmGreen;
                }

                @Override
                public void onLoginFail() {
                    Gdx.app.log("TREX", "onLoginFail");
                    ImageButtonStyle style = btLb.getStyle();
                    style.imageUp = drawableBtLbGrey;

                    style = btAm.getStyle();
                    style.imageUp = drawableBtAmGrey;
                }
            });
        }
    }

    /**
     * Removes the old road and hero, releasing the hero's jump sound, then adds a road at y 350
     * wired to roadListener and a hero just off the left edge at x = -width, y 365, and zeroes the
     * score.
     */
    public void resetGame() {

        if (road != null) {
            road.remove();
        }

        if (hero != null) {
            hero.remove();
            hero.dispose();
        }

        die = false;

        // Init road
        road = new Road();
        road.setY(350);
        road.setRoadListener(roadListener);
        stage.addActor(road);

        // Init hero
        hero = new Hero();
        hero.setPosition(-hero.getWidth(), 365);
        stage.addActor(hero);

        setScore(0);
    }

    /**
     * Expects resetGame to have run since the last death; it hides the button, starts the hero's
     * entrance slide and restarts score ticking.
     */
    public void start() {
        road.resume();
        hero.born();

        btStart.setVisible(false);
        startIncScore();

        Trex.googleService.unlockAchievement("CgkIk9uEwI4cEAIQAA");
    }

    /**
     * Cancelling and then clearing the field makes repeated calls harmless, even before any task
     * was scheduled.
     */
    private void stopIncScore() {
        if (incScoreTask != null) {
            incScoreTask.cancel();
        }
        incScoreTask = null;
    }

    private void startIncScore() {
        // Any previous task is stopped first so two timers never add score at once.
        stopIncScore();
        incScoreTask = new Task() {
            @Override
            public void run() {
                score += 5;
                setScore(score);
            }
        };
        // First run is immediate and then every 0.2 s, so the score grows by 25 per second on top
        // of cactus bonuses.
        Timer.schedule(incScoreTask, 0, 0.2f);
    }

    private void setScore(int score) {
        this.score = score;
        // Zero-padded to eight digits, so 1250 shows as SCORE:00001250.
        String text = String.format("SCORE:%08d", score);
        lScore.setText(text);

        Trex.googleService.updateLeadbolt(score);

        // These checks run on every update once a threshold is passed, so the unlock request
        // repeats each time.
        if (score >= 1000) {
            Trex.googleService.unlockAchievement("CgkIk9uEwI4cEAIQAw");
        }
        if (score >= 2000) {
            Trex.googleService.unlockAchievement("CgkIk9uEwI4cEAIQBA");
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Passing true recentres the camera so the 480×800 area stays centred in the window.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (!die) {
            heroPolygon.setPosition(hero.getX(), hero.getY());
            // check collision hero with cactus
            if (road.collision(heroPolygon)) {
                // On a hit: mark the run dead, show the hero's death frame, pause the road, offer
                // the button again, play the sound and stop score ticking.
                die = true;
                hero.die();
                road.pause();
                btStart.setVisible(true);
                soundOver.play();
                stopIncScore();
                // achievement
                Trex.googleService.unlockAchievement("CgkIk9uEwI4cEAIQAQ");
            }

            heroPolygon.setPosition(hero.getX(), hero.getY());
        }


        // update stage
        stage.act();
        // act advances the hero and road, including taps, jumps and the entrance slide, before
        // draw renders them over the cleared screen.
        stage.draw();

        // android back
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK)) {
            Trex.exit();
        }
    }
}
