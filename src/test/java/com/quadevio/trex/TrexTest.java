/*
 * Drives the real game through its Stage and screens while libGDX's platform globals are mocks.
 * Each test launches Trex, finds actors by type and order on the stage, feeds touches or frames,
 * and checks the screen and what the mocked GoogleService, sounds and preferences received.
 * Runnables sent to Application.postRunnable are queued, not run, so a test decides when each
 * timer tick fires; frames runs the queued ones before each render.
 */
package com.quadevio.trex;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.quadevio.trex.screens.GameScreen;
import com.quadevio.trex.ui.Hero;
import com.quadevio.trex.ui.Road;

import java.io.File;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.stubbing.Answer;

/** Runs the game as the desktop launcher joins it, with GL, window, input and sound mocked. */
class TrexTest {

    /**
     * Each test gets a fresh folder, so preferences saved in one test never reach another.
     */
    @TempDir
    File dir;

    GoogleService google = mock(GoogleService.class);
    Input input = mock(Input.class);
    Application app = mock(Application.class);
    /**
     * Sounds are keyed by file name, and computeIfAbsent returns the same mock for every load of a
     * name, so a test can verify play or dispose on a sound whichever load made it.
     */
    Map<String, Sound> sounds = new HashMap<>();
    ConcurrentLinkedQueue<Runnable> posted = new ConcurrentLinkedQueue<>();
    Preferences prefs;
    Trex trex;
    Stage stage;

    @BeforeEach
    void mockPlatform() {
        // Native libraries must load before any libGDX class that calls native code runs.
        GdxNativesLoader.load();
        Gdx.app = app;
        // Real file access, so the atlas, skin and font load from the game's assets.
        Gdx.files = new Lwjgl3Files();
        Gdx.input = input;
        // Preferences live in a file under the test's folder and are returned for "config", so a
        // flag the game saves can be read back or set before launch.
        prefs = new Lwjgl3Preferences(new FileHandle(new File(dir, "config")));
        when(app.getPreferences("config")).thenReturn(prefs);
        // postRunnable only enqueues, which keeps timer ticks from changing the score until a test
        // runs them.
        doAnswer(i -> posted.add(i.getArgument(0))).when(app).postRunnable(any());
        Gdx.graphics = mock(Graphics.class);
        // One 60 fps frame per render, so movement per frame in the tests is a fixed step.
        when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 60f);
        // 480 by 800 matches the desktop window, which click relies on when it flips y.
        when(Gdx.graphics.getWidth()).thenReturn(480);
        when(Gdx.graphics.getHeight()).thenReturn(800);
        Gdx.audio = mock(Audio.class);
        when(Gdx.audio.newSound(any())).thenAnswer(i -> sounds.computeIfAbsent(
                i.getArgument(0, FileHandle.class).name(), n -> mock(Sound.class)));
        GL20 gl = mock(GL20.class);
        // Non-zero handles, since zero would mean the shader or program could not be created.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // Writes 1 into the status buffer (third argument), so the mocked GL reports each shader
        // compiled and each program linked.
        Answer<Void> ok = i -> {
            i.getArgument(2, IntBuffer.class).put(0, 1);
            return null;
        };
        doAnswer(ok).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(ok).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        // Both globals point to the same mock, so calls through either are stubbed alike.
        Gdx.gl = Gdx.gl20 = gl;
    }

    void launch() {
        trex = new Trex(google);
        trex.create();
        // The game makes its stage the input processor during create; capturing it is how the
        // tests reach the stage, and verify fails if it was not set exactly once.
        ArgumentCaptor<InputProcessor> processor = ArgumentCaptor.forClass(InputProcessor.class);
        verify(input).setInputProcessor(processor.capture());
        stage = (Stage) processor.getValue();
    }

    /** Runs the timer's ticks that are due, then renders n frames of 1/60 s. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Ticks queued during a frame run at the start of the next one.
            for (Runnable r; (r = posted.poll()) != null; ) r.run();
            trex.render();
        }
    }

    <T extends Actor> T find(Class<T> type, int index) {
        // Only top-level actors of the given type are counted, in stage order, so index 1 is the
        // second such actor even with others between; null if there are fewer.
        for (Actor actor : stage.getActors()) {
            if (type.isInstance(actor) && index-- == 0) return type.cast(actor);
        }
        return null;
    }

    void click(Actor actor) {
        // Stage y grows upward and touch y downward, hence 800 minus the centre: an actor at y 350
        // and 40 high has centre 370 and is touched at y 430. This holds only while the viewport
        // maps 480 by 800 one to one.
        int x = (int) (actor.getX() + actor.getWidth() / 2), y = 800 - (int) (actor.getY() + actor.getHeight() / 2);
        stage.touchDown(x, y, 0, 0);
        stage.touchUp(x, y, 0, 0);
    }

    String score() {
        // The first label on the stage is the score.
        return find(Label.class, 0).getText().toString();
    }

    String icon(int index) {
        // The texture file behind the button's up image tells the green icons from the plain ones.
        SpriteDrawable d = (SpriteDrawable) find(ImageButton.class, index).getStyle().imageUp;
        return ((FileTextureData) d.getSprite().getTexture().getTextureData()).getFileHandle().name();
    }

    String frame(Hero hero) {
        // An atlas region's name is returned for a TextureRegionDrawable; any other drawable is
        // reported as "run".
        return hero.getDrawable() instanceof TextureRegionDrawable
                ? ((AtlasRegion) ((TextureRegionDrawable) hero.getDrawable()).getRegion()).name : "run";
    }

    Group layer(Road road, int index) {
        // Children 0 and 2 are the scrolling layers checked below; child 1 takes the obstacles.
        return (Group) road.getChildren().get(index);
    }

    void placeObstacle(Road road, float x) {
        Actor obstacle = new Actor();
        // x is in road coordinates; subtracting the layer's current offset puts a 20 by 40
        // obstacle there however far the layer has scrolled.
        obstacle.setBounds(x - layer(road, 1).getX(), 0, 20, 40);
        layer(road, 1).addActor(obstacle);
    }

    void setScore(int score) throws Exception {
        // Reflection sets the screen's private int score, so a test can jump to just below a
        // threshold; renaming the field or changing its type breaks this.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("score");
        field.setAccessible(true);
        field.setInt(trex.getScreen(), score);
    }

    @Test
    void startShowsTheWaitingField() {
        launch();
        assertInstanceOf(GameScreen.class, trex.getScreen());
        TextButton start = find(TextButton.class, 0);
        assertTrue(start.isVisible());
        assertEquals("START", start.getText().toString());
        assertEquals("SCORE:00000000", score());
        assertEquals("games_leaderboards.png", icon(0));
        assertEquals("games_achievements.png", icon(1));
        assertEquals(350, find(Road.class, 0).getY());
        Hero hero = find(Hero.class, 0);
        // The hero waits one width off the left edge, and no sign-in is tried when no flag is
        // saved.
        assertEquals(-hero.getWidth(), hero.getX());
        assertEquals(365, hero.getY());
        verify(google, never()).login(any());
    }

    @Test
    void startRunsTheRoadAndSlidesTheHeroIn() {
        launch();
        click(find(TextButton.class, 0));
        assertFalse(find(TextButton.class, 0).isVisible());
        verify(google).unlockAchievement("CgkIk9uEwI4cEAIQAA");
        Hero hero = find(Hero.class, 0);
        float x = hero.getX();
        frames(42);
        // After 42 frames the layers have moved 6 and 3 per frame: -252 and -126.
        assertEquals(x + 135, hero.getX(), 0.01f);
        Road road = find(Road.class, 0);
        assertEquals(-6 * 42, layer(road, 0).getX());
        assertEquals(-3 * 42, layer(road, 2).getX());
    }

    @Test
    void scoreRisesEachTickAndUnlocksAtThresholds() throws Exception {
        launch();
        click(find(TextButton.class, 0));
        while (posted.size() < 3) Thread.sleep(10);
        posted.poll().run();
        assertEquals("SCORE:00000005", score());
        verify(google).updateLeadbolt(5);
        setScore(995);
        posted.poll().run();
        verify(google).unlockAchievement("CgkIk9uEwI4cEAIQAw");
        verify(google, never()).unlockAchievement("CgkIk9uEwI4cEAIQBA");
        setScore(1995);
        posted.poll().run();
        assertEquals("SCORE:00002000", score());
        verify(google).unlockAchievement("CgkIk9uEwI4cEAIQBA");
    }

    @Test
    void eachObstaclePassedAdds100() {
        launch();
        click(find(TextButton.class, 0));
        // Both obstacles lie left of the hero and count as passed; render is called directly so no
        // queued tick adds its 5 to the 200.
        placeObstacle(find(Road.class, 0), -200);
        placeObstacle(find(Road.class, 0), -300);
        trex.render();
        trex.render();
        assertEquals("SCORE:00000200", score());
    }

    @Test
    void touchJumpsOnlyWhileRunning() {
        launch();
        click(find(TextButton.class, 0));
        find(Road.class, 0).pause();
        Hero hero = find(Hero.class, 0);
        when(input.justTouched()).thenReturn(true);
        // A touch while the hero is still sliding in does not jump; after 45 more frames the same
        // touch does.
        frames(1);
        assertEquals("run", frame(hero));
        when(input.justTouched()).thenReturn(false);
        frames(45);
        when(input.justTouched()).thenReturn(true);
        frames(1);
        when(input.justTouched()).thenReturn(false);
        assertEquals("trex5", frame(hero));
        verify(sounds.get("game_jump.ogg")).play();
        verify(google).unlockAchievement("CgkIk9uEwI4cEAIQAg");
        float top = 0;
        // Up to 60 frames until the run frame returns, tracking the peak height above the ground
        // line of 365.
        for (int i = 0; i < 60 && !"run".equals(frame(hero)); i++) {
            frames(1);
            top = Math.max(top, hero.getY() - 365);
        }
        assertEquals(144, top, 2);
        assertEquals(365, hero.getY());
        assertEquals("run", frame(hero));
    }

    @Test
    void collisionEndsTheRun() throws Exception {
        launch();
        click(find(TextButton.class, 0));
        frames(45);
        Road road = find(Road.class, 0);
        // Once the hero is in place, an obstacle 30 to the right of its x overlaps it, so the next
        // frame ends the run.
        placeObstacle(road, find(Hero.class, 0).getX() + 30);
        frames(1);
        assertEquals("trex6", frame(find(Hero.class, 0)));
        assertTrue(find(TextButton.class, 0).isVisible());
        verify(sounds.get("game_over.ogg")).play();
        verify(google).unlockAchievement("CgkIk9uEwI4cEAIQAQ");
        float roadX = layer(road, 0).getX();
        frames(1);
        String score = score();
        // After the real-time wait and another frame, score and road are unchanged: ticks and
        // scrolling have stopped.
        Thread.sleep(300);
        frames(1);
        assertEquals(score, score());
        assertEquals(roadX, layer(road, 0).getX());

        // Restarting replaces the road with a single new one, disposes the jump sound, returns the
        // hero off screen and resets the score.
        click(find(TextButton.class, 0));
        assertNotSame(road, find(Road.class, 0));
        assertNull(find(Road.class, 1));
        verify(sounds.get("game_jump.ogg")).dispose();
        assertEquals(-find(Hero.class, 0).getWidth(), find(Hero.class, 0).getX());
        assertEquals("SCORE:00000000", score());
        assertFalse(find(TextButton.class, 0).isVisible());
    }

    @Test
    void signedOutButtonsSaveTheFlagAndSignIn() {
        launch();
        // Even a failed sign-in saves the flag, and the icons stay plain; only a successful one
        // turns them green.
        doAnswer(i -> {
            i.getArgument(0, GoogleService.LoginCallback.class).onLoginFail();
            return null;
        }).when(google).login(any());
        click(find(ImageButton.class, 1));
        assertTrue(prefs.getBoolean("google_login"));
        verify(google).login(any());
        assertEquals("games_leaderboards.png", icon(0));
        assertEquals("games_achievements.png", icon(1));
        doAnswer(i -> {
            i.getArgument(0, GoogleService.LoginCallback.class).onLoginSuccess();
            return null;
        }).when(google).login(any());
        click(find(ImageButton.class, 0));
        assertEquals("games_leaderboards_green.png", icon(0));
        assertEquals("games_achievements_green.png", icon(1));
    }

    @Test
    void signedInButtonsOpenTheirScreens() {
        launch();
        // When signed in, each button opens its screen and no sign-in is attempted.
        when(google.isLogin()).thenReturn(true);
        click(find(ImageButton.class, 0));
        verify(google).openLeadbolt();
        click(find(ImageButton.class, 1));
        verify(google).openAchievement();
        verify(google, never()).login(any());
    }

    @Test
    void savedFlagSignsInAtStart() {
        // Flushed before launch, so create finds the flag and signs in at start.
        prefs.putBoolean("google_login", true).flush();
        launch();
        verify(google).login(any());
    }

    @Test
    void backKeyExits() {
        launch();
        // A just-pressed BACK key reaches Trex.exit, which calls the mocked app.
        when(input.isKeyJustPressed(Input.Keys.BACK)).thenReturn(true);
        frames(1);
        verify(app).exit();
    }

    @Test
    void resizeKeepsTheWorldWholeAndCentred() {
        launch();
        // A 960 wide window keeps the 480 by 800 world: the viewport is 480 wide, offset by (960 -
        // 480) / 2 = 240, and the camera sits at the world centre, 240 by 400.
        trex.resize(960, 800);
        assertEquals(480, stage.getViewport().getWorldWidth());
        assertEquals(800, stage.getViewport().getWorldHeight());
        assertEquals(240, stage.getViewport().getScreenX());
        assertEquals(480, stage.getViewport().getScreenWidth());
        assertEquals(240, stage.getCamera().position.x);
        assertEquals(400, stage.getCamera().position.y);
    }

    @Test
    void roadCollidesWithAnyObstacle() {
        launch();
        Road road = new Road();
        road.setY(350);
        stage.addActor(road);
        // The obstacle at 400 is added first, so a hit on the one at 100 shows every obstacle is
        // checked. The road's y of 350 puts obstacles at stage y 350 to 390: the box at 105, 355
        // overlaps 100 to 120, while one at 200 lies between the two.
        placeObstacle(road, 400);
        placeObstacle(road, 100);
        Polygon box = new Polygon(new float[]{0, 0, 10, 0, 10, 10, 0, 10});
        box.setPosition(105, 355);
        assertTrue(road.collision(box));
        box.setPosition(200, 355);
        assertFalse(road.collision(box));
    }
}
