/*
 * Builds Box2D bodies from pixel sizes and converts vectors between screen pixels and world
 * meters, with RATE as the one shared scale. Each factory divides its pixel values by RATE,
 * attaches one fixture of density 1 and returns the body created in the given world. The
 * conversion helpers either rescale the passed vector in place or return a new one.
 */
package com.taobao.home.welcomegame;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class BodyUtils
{
    public final static float RATE = 100f;  // 像素大小：米大小 = 100:1

    /**
     * 创建色块正方形body
     * @param world
     * @param x
     * @param y
     * @param width
     * @param height
     * @param isStatic
     * @return
     */
    public static Body createPolygon(World world, float x, float y, float width, float height, float friction, float restitution, boolean isStatic)
    {
         // 创建方形body
        PolygonShape shape = new PolygonShape();
        // setAsBox takes half-extents, so a 200 x 100 px block gives 1 m and 0.5 m: a 2 m by 1 m
        // box centred on (x, y).
        shape.setAsBox(width / 2 / RATE, height / 2 / RATE);

        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        fd.density = 1f;
        fd.friction = friction;
        fd.restitution = restitution;

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
        bodyDef.position.set(x / RATE, y / RATE);

        Body body = world.createBody(bodyDef);
        // The fixture is added only when createBody returned a body; otherwise null goes back to
        // the caller.
        if (body != null) {
            body.createFixture(fd);
        }
        return body;
    }

    public static Body createPolygon(World world, float x, float y, float width, float height, boolean isStatic)
    {
        // Defaults are no friction and a restitution of 0.5.
        return createPolygon(world, x, y, width, height, 0f, 0.5f, isStatic);
    }

    /**
     * 创建色块圆形body
     * @param world
     * @param x
     * @param y
     * @param radius
     * @return
     */
    public static Body createCircle(World world, float x, float y, float radius, float friction, float restitution, boolean isStatic)
    {
        // 创建圆形body
        CircleShape shape = new CircleShape();
        shape.m_radius = radius / RATE;

        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        fd.density = 1f;
        fd.friction = friction;
        fd.restitution = restitution;

        BodyDef bodyDef = new BodyDef();
        // Non-static circles are kinematic, so they move only by their set velocity and are not
        // pushed by gravity or collisions.
        bodyDef.type = isStatic ? BodyType.STATIC : BodyType.KINEMATIC;
        // (x, y) is the top-left of the circle's bounding square: a 50 px radius at (100, 0)
        // centres the body at (1.5, 0.5) m.
        bodyDef.position.set((x + radius) / RATE, (y + radius) / RATE);

        Body body = world.createBody(bodyDef);
        body.createFixture(fd);
        return body;
    }

    /**
     * 在body中可以通过point变量来获取物体的位置坐标的功能，但是我们拿到的坐标是以米为单位（MKS单位），所以要转换：
     */

    /**
     * 屏幕坐标：米
     * @param p
     * @return
     */
    public static Vec2 screen2world(Vec2 p)
    {
        // Overwrites the caller's vector and returns that same object; screen2world2 leaves its
        // input untouched.
        p.x = p.x / RATE;
        p.y = p.y / RATE;
        return p;
    }

    /**
     * 米：屏幕坐标
     * @param p
     * @return
     */
    public static Vec2 world2screen(Vec2 p)
    {
        p.x = p.x * RATE;
        p.y = p.y * RATE;
        return p;
    }

    /**
     * 获取X坐标的长度差
     * @param origin
     * @param dest
     * @return
     */
    public static float getXLength(Vec2 origin, Vec2 dest)
    {
        // Turns two positions in meters into a pixel distance, e.g. 1.2 m to 3.0 m gives 180 px.
        return (dest.x - origin.x) * RATE;
    }

    /**
     * 获取Y坐标的长度差
     * @param origin
     * @param dest
     * @return
     */
    public static float getYLength(Vec2 origin, Vec2 dest)
    {
        return (dest.y - origin.y) * RATE;
    }

    public static Vec2 screen2world2(Vec2 p)
    {
        return new Vec2(p.x / RATE, p.y / RATE);
    }

    public static Vec2 world2screen2(Vec2 p)
    {
        return new Vec2(p.x * RATE, p.y * RATE);
    }
}
