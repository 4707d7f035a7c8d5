/*
 * Checks BodyUtils's conversion between screen pixels and world metres at 100 pixels per metre,
 * and how its factories place and type new bodies.
 */
package com.taobao.home.welcomegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.junit.Test;

public class BodyUtilsTest {

    @Test
    public void convertsAtOneHundredPixelsAMetre() {
        Vec2 p = new Vec2(250, 40);
        // screen2world changes its argument in place and returns it: (250, 40) px becomes (2.5,
        // 0.4) m, and world2screen reverses that.
        assertSame(p, BodyUtils.screen2world(p));
        assertEquals(new Vec2(2.5f, 0.4f), p);
        assertSame(p, BodyUtils.world2screen(p));
        assertEquals(new Vec2(250, 40), p);

        Vec2 world = BodyUtils.screen2world2(p);
        assertNotSame(p, world);
        assertEquals(new Vec2(2.5f, 0.4f), world);
        assertEquals(new Vec2(250, 40), BodyUtils.world2screen2(world));
        assertEquals(new Vec2(2.5f, 0.4f), world);

        Vec2 dest = new Vec2(3f, 0.1f);
        // Lengths are destination minus start, in pixels: (3 − 2.5) × 100 = 50 and (0.1 − 0.4) ×
        // 100 = −30.
        assertEquals(50, BodyUtils.getXLength(world, dest), 1e-3);
        assertEquals(-30, BodyUtils.getYLength(world, dest), 1e-3);
    }

    @Test
    public void boxesAreCentredAtXyAndCirclesAtTheirSquaresCentre() {
        World world = new World(new Vec2(), true);
        // x and y are the box's centre and the sizes are full sides: 60 × 40 px gives half-extents
        // of 0.3 × 0.2 m. A true last argument makes the body static.
        Body box = BodyUtils.createPolygon(world, 100, 200, 60, 40, false);
        assertEquals(BodyType.DYNAMIC, box.getType());
        assertEquals(new Vec2(1, 2), box.getPosition());
        PolygonShape shape = (PolygonShape) box.getFixtureList().getShape();
        assertEquals(new Vec2(0.3f, 0.2f), shape.getVertex(2));
        assertEquals(0.5f, box.getFixtureList().getRestitution(), 0);
        assertEquals(BodyType.STATIC, BodyUtils.createPolygon(world, 0, 0, 10, 10, true).getType());

        // The size is a radius in pixels and x, y is the top-left corner of the enclosing square,
        // so the centre is (100 + 50, 200 + 50) px = (1.5, 2.5) m. false gives a kinematic body
        // here.
        Body circle = BodyUtils.createCircle(world, 100, 200, 50, 0, 0, false);
        assertEquals(BodyType.KINEMATIC, circle.getType());
        assertEquals(new Vec2(1.5f, 2.5f), circle.getPosition());
        assertEquals(0.5f, circle.getFixtureList().getShape().m_radius, 0);
        assertEquals(BodyType.STATIC, BodyUtils.createCircle(world, 0, 0, 5, 0, 0, true).getType());
    }
}
