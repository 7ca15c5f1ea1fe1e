/*
 * Image actor for the player that swaps its drawable by state: a looping two-frame run animation,
 * a jump frame and a death frame, all taken from Trex.atlas. born slides it into place and then
 * enables running. In the run state a screen tap starts a jump, which act integrates as
 * constant-acceleration motion from the take-off y. die halts that motion and shows the death
 * frame. dispose releases the jump sound, and the owner calls it when discarding the hero.
 */
package com.quadevio.trex.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.quadevio.trex.Trex;

import net.dermetfan.gdx.graphics.g2d.AnimatedSprite;

public class Hero extends Image {

    public enum HeroState {
        born,
        run,
        jump,
        die
    }

    /**
     * Only the run state lets a tap start a jump; born lasts until the entrance slide finishes.
     */
    private HeroState state;
    private boolean alive = true;
    private AnimatedSprite runSprite;
    private SpriteDrawable runDrawable;
    private TextureRegionDrawable jumpDrawable;
    private TextureRegionDrawable dieDrawable;
    private Sound soundJump;

    // jump animation
    private boolean jumping = false;
    /**
     * Jump state: elapsed time, launch speed, current speed and acceleration; initY keeps the
     * ground y at take-off.
     */
    private float t, v0, v, a;
    private float initY;

    public Hero() {
        TextureAtlas.AtlasRegion[] regions = {
                Trex.atlas.findRegion("trex3"),
                Trex.atlas.findRegion("trex4")
        };
        // size
        setWidth(regions[0].getRegionWidth());
        setHeight(regions[1].getRegionHeight());
        // run
        Animation animation = new Animation(0.2f, regions);
        animation.setPlayMode(Animation.PlayMode.LOOP);
        runSprite = new AnimatedSprite(animation);
        runDrawable = new SpriteDrawable(runSprite);
        // jump
        jumpDrawable = new TextureRegionDrawable(Trex.atlas.findRegion("trex5"));

        // death
        dieDrawable = new TextureRegionDrawable(Trex.atlas.findRegion("trex6"));

        setDrawable(runDrawable);

        soundJump = Gdx.audio.newSound(Gdx.files.internal("audio/game_jump.ogg"));
    }

    private void setState(HeroState state) {
        this.state = state;
        switch (state) {
            case born:
            case run:
                setDrawable(runDrawable);
                break;
            case jump:
                setDrawable(jumpDrawable);
                break;
            case die:
                setDrawable(dieDrawable);
                break;
        }
    }

    public void born() {
        setState(HeroState.born);
        // Moves 135 units right over 0.7 s with pow2 easing, from x = -width, and then switches to
        // run.
        MoveByAction actionBorn = Actions.moveBy(135, 0, 0.7f, Interpolation.pow2);
        RunnableAction startRunning = Actions.run(new Runnable() {
            @Override
            public void run() {
                setState(HeroState.run);
            }
        });
        addAction(Actions.sequence(actionBorn, startRunning));
    }

    public void jump() {
        // With v0 = 700 and a = -1700, the hero rises about 144 units, peaks near 0.41 s and lands
        // after about 0.82 s.
        v0 = v = 700;
        a = -1700;
        t = 0;
        initY = getY();
        jumping = true;
        soundJump.play();
        setState(HeroState.jump);

        // achievement
        Trex.googleService.unlockAchievement("CgkIk9uEwI4cEAIQAg");
    }

    public void die() {
        alive = false;
        setState(HeroState.die);
    }

    public void dispose() {
        soundJump.dispose();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // input
        if (state == HeroState.run && Gdx.input.justTouched()) {
            jump();
        }

        // jumping
        if (jumping && alive) {
            t += delta;
            // position = a*t^2/2 + v0*t
            // v = v0 + a*t
            v = v0 + a * t;
            float y = a * t * t / 2 + v0 * t;
            y += initY;
            setY(y);
            // Landing is caught once the hero is falling and at or below the take-off y; snapping
            // back to initY removes the last frame's overshoot.
            if (v < 0 && y <= initY) { // drop down
                setY(initY);
                setState(HeroState.run);
                jumping = false;
            }
        }
    }

}
