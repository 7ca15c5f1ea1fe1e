/*
 * Builds an endless side-scrolling scene from three child groups, kept in this order: road
 * segments, obstacles, and a sky layer of clouds, bats and UFOs. Each act call while running moves
 * the road and obstacle groups left together by 6 units and the sky group by 3. When the generated
 * content's right edge comes within 500 units, new pieces are appended. Pieces that have scrolled
 * fully off the left are removed, and each removed obstacle notifies the listener. `resume` must
 * be called before anything scrolls, and the listener must be set before the first obstacle
 * leaves. `collision` tests a stage-space polygon against every obstacle.
 */
package com.quadevio.trex.ui;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.SnapshotArray;
import com.quadevio.trex.Trex;
import com.quadevio.trex.util.Util;

import java.util.Arrays;
import java.util.Random;

import net.dermetfan.gdx.graphics.g2d.AnimatedSprite;

public class Road extends Group {
    
    /**
     * Callback fired once for each obstacle that scrolls fully past the left edge and is removed.
     */
    public static interface RoadListener {
        public void onCactusPass();
    }
    
    /**
     * Right edge of the newest road segment in the road group's local coordinates. Obstacles reuse
     * it because the obstacle group shares the road group's offset.
     */
    private int currentRoadX = 0;
    /**
     * Base x of the newest sky slot in the sky group's local coordinates; 0 means no slot has been
     * made yet.
     */
    private int currentCloudX = 0;
    
    private boolean running = false;
    
    private TextureAtlas.AtlasRegion[] fireRegions;
    private TextureAtlas.AtlasRegion[] zombieRegions;
    private TextureAtlas.AtlasRegion[] batRegions;
    private TextureAtlas.AtlasRegion[] ufoRegions;
    
    private Random random = new Random();
    
    private Group roads;
    private Group cactus = new Group();
    private Group clouds;
    
    private RoadListener listener;
    
    /**
     * Alternates on each road segment, so at most one obstacle is spawned per two segments.
     */
    private boolean lastCactus;
    
    public Road() {
        cactus.setSize(480f, 200f);
        
        roads = new Group();
        roads.setSize(480f, 200f);
        
        clouds = new Group();
        clouds.setSize(480f, 200f);
        
        addActor(roads);
        addActor(cactus);
        addActor(clouds);
        
        // Lays out three segments up front so the road is filled before the first act call.
        for (int i = 0; i < 3; i++)
            newRoad();
    }
    
    public void setRoadListener(RoadListener listener) {
        this.listener = listener;
    }
    
    private void newRoad() {
        // Picks one of the regions path1 to path15.
        int index = random.nextInt(15) + 1;
        TextureAtlas.AtlasRegion region = Trex.atlas.findRegion("path" + index);
        Image img = new Image(region);
        img.pack();
        img.setX(currentRoadX);
        roads.addActor(img);

        // The next segment starts exactly where this one ends, so segments abut with no gap.
        currentRoadX += region.getRegionWidth();
    }
    
    private void newCactus() {
        // obstacles are placed at most on every other road segment
        if (!lastCactus) {
            lastCactus = true;
            
            // An 80% spawn chance on non-skipped segments. Within a spawn: cactus 70%, fire 3%,
            // scarecrow 2.7%, snake 2.43%, and zombie about 21.9%.
            if (Util.probability(0.8f)) {
                Image img;
                if (Util.probability(0.7f)) {
                    int index = random.nextInt(14) + 1;
                    TextureAtlas.AtlasRegion region = Trex.atlas.findRegion("cactus" + index);
                    img = new Image(region);
                } else {
                    if (Util.probability(0.1f)) {
                        // Fire frames are looked up once and cached for all later fire obstacles.
                        if (fireRegions == null) {
                            fireRegions = new TextureAtlas.AtlasRegion[2];
                            fireRegions[0] =  Trex.atlas.findRegion("fire1");
                            fireRegions[1] =  Trex.atlas.findRegion("fire2");
                        }

                        Animation anim = new Animation(0.2f, fireRegions);
                        anim.setPlayMode(Animation.PlayMode.LOOP);
                        AnimatedSprite sprite = new AnimatedSprite(anim);
                        SpriteDrawable drawable = new SpriteDrawable(sprite);

                        img = new Image();
                        // Gives a scale in the range [0.7, 1).
                        img.setScale(Math.max(0.7f, random.nextFloat()));
                        img.setDrawable(drawable);
                    } else if (Util.probability(0.1f)) {
                        TextureAtlas.AtlasRegion region = Trex.atlas.findRegion("scarecrow");
                        img = new Image(region);
                    } else if (Util.probability(0.1f)) {
                        TextureAtlas.AtlasRegion region = Trex.atlas.findRegion("snake");
                        img = new Image(region);
                    } else {
                        if (zombieRegions == null) {
                            zombieRegions = new TextureAtlas.AtlasRegion[9];
                            for (int i = 1; i <= 9; i++)
                                zombieRegions[i-1] = Trex.atlas.findRegion("zombie" + i);
                        }

                        // `start` is 0 to 4, so the 5-frame slice stays inside the 9 frames. For
                        // example, start 4 gives zombie5 to zombie9.
                        final int start = random.nextInt(5);
                        TextureAtlas.AtlasRegion[] regions = Arrays.copyOfRange(zombieRegions, start, start + 5);
                        Animation anim = new Animation(0.2f, regions);
                        anim.setPlayMode(Animation.PlayMode.LOOP);
                        AnimatedSprite sprite = new AnimatedSprite(anim);
                        img = new Image();
                        img.setDrawable(new SpriteDrawable(sprite));
                        
                        // The zombie also walks 30 units per second left within the obstacle
                        // group, so it closes in faster than the road scrolls.
                        Action action = Actions.moveBy(-30f, 0, 1f);
                        action = Actions.forever(action);
                        img.addAction(action);
                    }
                }

                img.pack();
                // `newRoad` has already advanced `currentRoadX`, so the obstacle lands 0 to 99
                // units beyond the right edge of the segment just added.
                img.setX(currentRoadX + random.nextInt(100));
                cactus.addActor(img);
            }
        } else
            lastCactus = false;
    }
    
    private void newCloud() {
        // The first slot starts at 720, past the visible width; each later slot is 240 units
        // further right.
        if (currentCloudX == 0)
            currentCloudX = 720;
        else
            currentCloudX += 240;
        
        // True only 20% of the time, so most slots get no cloud. The cloud's height ranges from
        // 100 to 169.
        if (!Util.probability(0.8f)) {
            Image img = new Image(Trex.atlas.findRegion("cloud"));
            img.pack();
            img.setX(currentCloudX + random.nextInt(200));
            img.setY(random.nextInt(70) + 100);
            clouds.addActor(img);
        }
    }
    
    private void newBat() {
        // A bat appears in 10% of sky slots, at a height of 120 to 179.
        if (!Util.probability(0.9f)) {
            if (batRegions == null) {
                batRegions = new TextureAtlas.AtlasRegion[5];
                for (int i = 1; i <= 5; i++) {
                    batRegions[i-1] = Trex.atlas.findRegion("bat" + i);
                }
            }

            Animation anim = new Animation(0.2f, batRegions);
            anim.setPlayMode(Animation.PlayMode.LOOP);
            AnimatedSprite sprite = new AnimatedSprite(anim);

            Image img = new Image();
            img.setDrawable(new SpriteDrawable(sprite));
            img.pack();
            img.setX(currentCloudX + random.nextInt(200));
            img.setY(random.nextInt(60) + 120);
            // A centered origin makes the random scale shrink the bat around its middle rather
            // than its corner.
            img.setOrigin(Align.center);
            img.setScale(Math.max(random.nextFloat(), 0.6f));

            // Each bat drifts left at its own speed of 0 to 99 units per second, on top of the sky
            // scroll.
            Action action = Actions.moveBy(-random.nextInt(100), 0, 1f);
            action = Actions.forever(action);
            img.addAction(action);

            clouds.addActor(img);
        }
    }
    
    private void newUFO() {
        // A UFO appears in 10% of sky slots. It plays a single swoop instead of looping.
        if (!Util.probability(0.9f)) {

            if (ufoRegions == null) {
                ufoRegions = new TextureAtlas.AtlasRegion[4];
                for (int i = 1; i <= 4; i++)
                    ufoRegions[i-1] = Trex.atlas.findRegion("ufo" + i);
            }

            Animation anim = new Animation(0.2f, ufoRegions);
            anim.setPlayMode(Animation.PlayMode.LOOP);
            AnimatedSprite sprite = new AnimatedSprite(anim);
            
            Image img = new Image(new SpriteDrawable(sprite));
            img.pack();
            img.setX(currentCloudX + random.nextInt(50));
            img.setY(random.nextInt(60) + 160);
            img.setOrigin(Align.center);
            img.setScale(Math.max(random.nextFloat(), 0.6f));

            // The UFO dips by 20 to 49 units over `tdown` (0.2 to 0.599 s), then rises by 30 to
            // 119 units over `tup`. For example, a dip of -30 and a rise of 90 leave it 60 units
            // higher.
            final int vdown = -random.nextInt(30) - 20;
            final int vup   = random.nextInt(90) + 30;
            final float tdown = random.nextInt(400)/1000f + 0.2f;
            final float tup   = random.nextInt(400)/1000f + 0.2f;
            
            Action down = Actions.moveBy(0, vdown, tdown, Interpolation.linear);
            Action up   = Actions.moveBy(0, vup, tup, Interpolation.circleIn);
            // Crosses 800 units left over the same total time as the dip and rise, so horizontal
            // and vertical motion end together.
            Action forward = Actions.moveBy(-800, 0, tdown + tup, Interpolation.circleIn);
            
            Action action = Actions.sequence(down, up);
            action = Actions.parallel(action, forward);
            
            // The UFO grows by 0.2 to 0.29 during the dip and shrinks by the same amount during
            // the rise, ending at its starting scale.
            final float vscale = random.nextInt(10)/100f + 0.2f;

            Action big = Actions.scaleBy(vscale, vscale, tdown, Interpolation.linear);
            Action small = Actions.scaleBy(-vscale, -vscale, tup, Interpolation.circleIn);
            Action scale = Actions.sequence(big, small);
            
            action = Actions.parallel(action, scale);            
            img.addAction(action);
            
            clouds.addActor(img);
        }
    }

    public void pause() {
        running = false;
    }
    
    public void resume() {
        running = true;
    }

    @Override
    public void act(float delta) {
        // Child actions such as zombie and bat movement keep advancing even while paused; only the
        // scrolling and spawning stop.
        super.act(delta);
        if (running) {
            // Moves 6 units per call regardless of `delta`. The obstacle group is given the same x
            // so obstacles stay fixed relative to the road.
            float x = roads.getX() - 6;
            roads.setX(x);
            cactus.setX(x); // sync

            // Converts the right edge to parent coordinates. For example, 1500 + (-1006) = 494,
            // which is below 500, so one segment is added and an obstacle may be spawned.
            if (currentRoadX + x < 500f) {
                newRoad();
                newCactus();
            }

            // At half the road speed, the sky scrolls slower and reads as further away.
            x = clouds.getX() - 3;
            clouds.setX(x);
            if (currentCloudX + x < 500f) {
                newCloud();
                newBat();
                newUFO();
            }

            // removal of the old roads
            SnapshotArray<Actor> children = roads.getChildren();
            children.begin();
            for (int i = 0; i < children.size; i++) {
                Actor actor = children.get(i);
                x = actor.getX();
                // Removes a segment once its right edge is left of the parent's x = 0. For
                // example, with the group at -600, a 200-wide segment at 350 goes because 350 <
                // 400.
                if (x < -roads.getX() - actor.getWidth()) {
                    actor.remove();
                }
            }
            children.end();

            // remove old cactus
            children = cactus.getChildren();
            children.begin();
            for (int i = 0; i < children.size; i++) {
                Actor actor = children.get(i);
                x = actor.getX();
                if (x < -cactus.getX() - actor.getWidth()) {
                    actor.remove();
                    System.out.println("cactus removed");
                    // The listener is called once per obstacle that leaves, whether the player
                    // cleared it or not.
                    listener.onCactusPass();
                }
            }
            children.end();

            // removal of the old clouds
            children = clouds.getChildren();
            children.begin();
            for (int i = 0; i < children.size; i++) {
                Actor actor = children.get(i);
                x = actor.getX();
                if (x < -clouds.getX() - actor.getWidth()) {
                    actor.remove();
                }
            }
            children.end();
        }
    }
    
    /**
     * Returns true as soon as the convex polygon, given in stage coordinates, overlaps any
     * obstacle's scaled bounding rectangle. Otherwise it returns false, including when there are
     * no obstacles.
     */
    public boolean collision(Polygon polygon) {
        boolean result = false;
        
        SnapshotArray<Actor> children = cactus.getChildren();
        children.begin();
        for (Actor actor : children) {
            // Maps the stage origin into the obstacle's local space and scales it. Shifting the
            // polygon by this amount expresses it relative to the obstacle's scaled rectangle.
            Vector2 start = Pools.obtain(Vector2.class);
            start.x = 0;
            start.y = 0;
            actor.stageToLocalCoordinates(start);
            start.x *= actor.getScaleX();
            start.y *= actor.getScaleY();
            
            polygon.translate(start.x, start.y);

            float x1 = 0;
            float y1 = 0;
            // The rectangle spans from 0,0 to the scaled width and height, so scaled fire, bat and
            // UFO sprites are tested at their drawn size.
            float x2 = actor.getWidth() * actor.getScaleX();
            float y2 = actor.getHeight() * actor.getScaleY();
            
            Polygon self = Pools.obtain(Polygon.class);
            self.setVertices(new float[] { x1, y1, x2, y1, x2, y2, x1, y2 });

            Pools.free(start);
            Pools.free(self);

            boolean overlap = Intersector.overlapConvexPolygons(self, polygon);
            // Undoes the shift so the caller's polygon is back in stage coordinates before the
            // next obstacle or the return.
            polygon.translate(-start.x, -start.y);
            if (overlap) {
                result = true;
                break;
            }
        }
        children.end();
        
        return result;
    }
}
