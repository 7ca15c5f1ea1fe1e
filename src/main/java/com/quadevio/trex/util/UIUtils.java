/*
 * Positions an actor so its size is centered in the stage, on both axes or on just one. Only the
 * actor's lower-left position changes; its width and height are used as given.
 */
package com.quadevio.trex.util;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class UIUtils {
    
    public static void center(Actor actor, Stage stage) {
        float sw = stage.getWidth();
        float sh = stage.getHeight();
        float w  = actor.getWidth();
        float h  = actor.getHeight();
        
        // For example, a 480-wide stage and a 100-wide actor give x = 190.
        float x = (sw - w)/2f;
        float y = (sh - h)/2f;
        
        actor.setPosition(x, y);
    }
    
    public static void centerX(Actor actor, Stage stage) {
        float sw = stage.getWidth();
        float w  = actor.getWidth();
        float x = (sw - w)/2f;
        actor.setX(x);
    }
    
    public static void centerY(Actor actor, Stage stage) {
        float sh = stage.getHeight();
        float h  = actor.getHeight();
        float y = (sh - h)/2f;
        actor.setY(y);
    }
}
