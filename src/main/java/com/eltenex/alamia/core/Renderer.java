/*
 * Draws every game screen through the Gfx primitives (rect, circle, line, poly, text), reading
 * engine state each frame and painting back to front, so whatever is drawn later covers what came
 * before. The battle, vehicle, training, drop and menu scenes share the sky, ground, scenery and
 * lerp helpers, and most positions are fractions of the surface width and height so layouts scale
 * with the screen. Camera shake works by wrapping the target in ShiftGfx, which adds a fixed
 * offset to every coordinate. The static reducedMotion and reducedFlash flags are shared by all
 * scenes and read at draw time.
 */
package com.eltenex.alamia.core;

/**
 * Draws the game's scenes from Gfx primitives. Layering within each frame:
 * environment, enemies, effects, player weapon, overlays, HUD — last wins z-order.
 */
public final class Renderer {

    /** When set, camera shake is skipped. */
    public static boolean reducedMotion = false;
    /** When set, full-screen flashes are toned down or skipped. */
    public static boolean reducedFlash = false;

    // ------- environment ---------------------------------------------------

    /** Vertical two-colour gradient sky for the given front (clamped to 0..7). */
    public static void sky(Gfx g, int front) {
        // Eight colour pairs, one per front; the index is clamped, so front -3 uses pair 0 and
        // front 12 uses pair 7.
        int[] pal = (new int[][]{{Gfx.rgb(244, 176, 96), Gfx.rgb(255, 224, 160)},
                {Gfx.rgb(90, 140, 190), Gfx.rgb(180, 215, 235)}, {Gfx.rgb(60, 66, 88), Gfx.rgb(150, 120, 110)},
                {Gfx.rgb(70, 90, 130), Gfx.rgb(170, 190, 215)}, {Gfx.rgb(140, 160, 190), Gfx.rgb(225, 235, 245)},
                {Gfx.rgb(50, 90, 60), Gfx.rgb(150, 190, 130)}, {Gfx.rgb(235, 110, 60), Gfx.rgb(250, 190, 120)},
                {Gfx.rgb(35, 35, 45), Gfx.rgb(120, 60, 55)}})[Math.max(0, Math.min(7, front))];
        int h = g.height(), w = g.width();
        // Eight horizontal bands, each one pixel taller than h/8 so neighbours overlap and
        // rounding leaves no gap. Band i blends from pal[1] at i=0 (top) to pal[0] at i=7
        // (bottom).
        for (int i = 0; i < 8; i++)
            g.rect(0, i * h / 8f, w, h / 8f + 1, lerp(pal[1], pal[0], i / 7f));
    }

    /** Per-channel linear blend of two ARGB colours. */
    static int lerp(int a, int b, float t) {
        // Each channel moves from a toward b by fraction t: t=0 gives a, t=1 gives b. For example
        // a red of 96, a target of 160 and t=0.5 give 96 + 64*0.5 = 128. Alpha is blended the same
        // way.
        int aa = a >> 24 & 0xff, ar = a >> 16 & 0xff, ag = a >> 8 & 0xff, ab = a & 0xff;
        return Gfx.argb((int) (aa + ((b >> 24 & 0xff) - aa) * t), (int) (ar + ((b >> 16 & 0xff) - ar) * t),
                (int) (ag + ((b >> 8 & 0xff) - ag) * t), (int) (ab + ((b & 0xff) - ab) * t));
    }

    /** Flat ground below the horizon for the given front (clamped to 0..7). */
    public static void ground(Gfx g, int front) {
        // One colour per front, with the index clamped to 0..7 as in sky. The fill starts at
        // 0.62h, the horizon used by all scenes, and its height 0.38h reaches the bottom edge
        // exactly.
        int[] pal = {Gfx.rgb(214, 178, 110), Gfx.rgb(96, 100, 108), Gfx.rgb(70, 70, 76), Gfx.rgb(120, 110, 96),
                Gfx.rgb(235, 240, 248), Gfx.rgb(66, 96, 56), Gfx.rgb(80, 60, 50), Gfx.rgb(45, 45, 52)};
        int h = g.height(), w = g.width();
        g.rect(0, h * 0.62f, w, h * 0.38f, pal[Math.max(0, Math.min(7, front))]);
    }

    /** Background props standing on the horizon for the given front. */
    public static void scenery(Gfx g, int front) {
        int w = g.width();
        float h = g.height();
        // The horizon matches the top of ground(). In battle, ground is drawn after scenery, so
        // anything a prop places below this line is covered.
        float horizon = h * 0.62f;
        // Fronts outside 0..7 fall to default and draw no props, unlike sky and ground, which
        // clamp.
        switch (front) {
            case 0: { // sun over dunes
                g.circle(0.8f * w, h * 0.18f, 0.06f * h, Gfx.rgb(255, 220, 130));
                // Two dunes 0.6w wide overlap: the first spans 0..0.6w and the second 0.4w..w. The
                // second, darker dune is drawn on top.
                float dw = w * 0.6f;
                dune(g, 0, horizon, dw, h * 0.05f, Gfx.rgb(224, 190, 125));
                dune(g, w * 0.4f, horizon, dw, h * 0.07f, Gfx.rgb(204, 168, 105));
                break;
            }
            case 1: { // water strip with cranes
                // A water band sits directly above the horizon. Three masts stand at 0.15w, 0.45w
                // and 0.75w, rising from the band top to 0.28h above the horizon, and each has a
                // 0.12w arm to the right.
                float band = h * 0.1f;
                float top = horizon - band;
                g.rect(0, top, w, band, Gfx.rgb(60, 110, 160));
                for (int i = 0; i < 3; i++) {
                    float cx = w * (i * 0.3f + 0.15f);
                    float cy = horizon - 0.28f * h;
                    g.line(cx, top, cx, cy, 6, Gfx.rgb(40, 45, 55));
                    g.line(cx, cy, cx + 0.12f * w, cy, 6, Gfx.rgb(40, 45, 55));
                }
                break;
            }
            case 2: // blocks with lit windows
                for (int i = 0; i < 5; i++) {
                    // Five blocks each take a w/5 column with 4px inset on both sides. Their
                    // heights cycle by i%3 through 0.18h, 0.25h and 0.32h, and each gets a 4x3
                    // window grid offset 12px from its top-left.
                    float bx = w * i / 5f;
                    float bw = w / 5f - 8;
                    float bh = h * (i % 3 * 0.07f + 0.18f);
                    float by = horizon - bh;
                    g.rect(bx + 4, by, bw, bh, Gfx.rgb(48, 50, 60));
                    for (int r = 0; r < 4; r++)
                        for (int c = 0; c < 3; c++)
                            g.rect(c * bw / 3.4f + (bx + 12), r * bh / 5f + (by + 12), bw / 6f, bh / 9f,
                                    Gfx.rgb(240, 210, 120));
                }
                break;
            case 3: { // mountains
                // The second mountain is taller and drawn after the first, so it overlaps the
                // first one's right side.
                mountain(g, 0, horizon, w * 0.5f, h * 0.3f, Gfx.rgb(85, 95, 115));
                mountain(g, w * 0.35f, horizon, w * 0.65f, h * 0.38f, Gfx.rgb(70, 80, 100));
                break;
            }
            case 4: { // snowy mountains with falling snow
                mountain(g, 0, horizon, w * 0.55f, h * 0.26f, Gfx.rgb(200, 210, 225));
                mountain(g, w * 0.4f, horizon, w * 0.6f, h * 0.33f, Gfx.rgb(180, 195, 215));
                // Flake positions come only from i and the surface size, with no time input, so
                // the same 30 dots appear each frame. For example, i=10 on an 800-wide surface
                // gives x = 970 % 800 = 170.
                for (int i = 0; i < 30; i++)
                    g.circle(i * 97 % w, i * 61 % (int) horizon, 2.5f, Gfx.argb(200, 255, 255, 255));
                break;
            }
            case 5: // tree line
                for (int i = 0; i < 8; i++)
                    tree(g, w * i / 7.5f, horizon, (i % 3 * 0.04f + 0.16f) * h);
                break;
            case 6: { // glowing peak
                // The mountain runs from 0.25w to 0.75w with its peak at 0.5w, 0.34h above the
                // horizon. The orange disc sits just below that tip, with a smaller translucent
                // disc slightly higher.
                float half = w * 0.5f;
                mountain(g, 0.25f * w, horizon, half, h * 0.34f, Gfx.rgb(90, 55, 45));
                g.circle(half, horizon - 0.3f * h, 0.035f * h, Gfx.rgb(255, 120, 40));
                g.circle(half, horizon - 0.33f * h, h * 0.02f, Gfx.argb(180, 255, 200, 80));
                break;
            }
            case 7: { // wall with battlements and a tower
                // The merlons span horizon-0.20h to horizon-0.15h, so they overlap the wall top at
                // horizon-0.16h. Each is 12px narrower than its w/6 slot. The tower is 0.16w wide
                // and centred on 0.5w; the red disc sits 0.02h above its top.
                float wallH = h * 0.16f;
                g.rect(0, horizon - wallH, w, wallH, Gfx.rgb(60, 58, 66));
                for (int i = 0; i < 6; i++)
                    g.rect(w * i / 6f + 6, horizon - 0.2f * h, w / 6f - 12, h * 0.05f, Gfx.rgb(60, 58, 66));
                float towerH = h * 0.3f;
                g.rect(w * 0.42f, horizon - towerH, w * 0.16f, towerH, Gfx.rgb(50, 48, 56));
                g.circle(w * 0.5f, horizon - 0.32f * h, h * 0.025f, Gfx.rgb(200, 50, 40));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Triangle with base from x to x+width on baseY and its apex centred, height above the base.
     */
    static void dune(Gfx g, float x, float baseY, float width, float height, int c) {
        g.poly(new float[]{x, x + 0.5f * width, x + width}, new float[]{baseY, baseY - height, baseY}, c);
    }

    /** Triangle mountain with a lighter snow cap over its top part. */
    static void mountain(Gfx g, float x, float baseY, float width, float height, int c) {
        float peakX = x + 0.5f * width, peakY = baseY - height;
        g.poly(new float[]{x, peakX, x + width}, new float[]{baseY, peakY, baseY}, c);
        // The cap triangle covers the top 22% of the mountain height and spans 0.38 to 0.62 of its
        // width.
        float capY = baseY - height * 0.78f;
        g.poly(new float[]{x + 0.38f * width, peakX, x + width * 0.62f},
                new float[]{capY, peakY, capY}, Gfx.rgb(245, 248, 252));
    }

    /** Trunk plus two stacked triangular crowns. */
    static void tree(Gfx g, float x, float baseY, float size) {
        // The trunk is 6px wide and centred on x. The lower crown's half-width equals the trunk
        // height (0.3*size) and its tip is at size; the upper crown is narrower and peaks higher
        // at 1.1*size.
        float trunkH = 0.3f * size;
        g.rect(x - 3, baseY - trunkH, 6, trunkH, Gfx.rgb(90, 64, 40));
        float lowY = baseY - 0.25f * size;
        g.poly(new float[]{x - trunkH, x, trunkH + x}, new float[]{lowY, baseY - size, lowY},
                Gfx.rgb(38, 84, 44));
        float topHalf = 0.22f * size;
        float topY = baseY - 0.5f * size;
        g.poly(new float[]{x - topHalf, x, x + topHalf}, new float[]{topY, baseY - size * 1.1f, topY},
                Gfx.rgb(46, 100, 52));
    }

    // ------- enemy sprites (primitive-composed) ----------------------------

    /**
     * Enemy silhouette from layered primitives, scaled by a perspective factor
     * from the distance and tinted by the fade-out progress when dead.
     */
    public static void enemySprite(Gfx g, Model.EnemyType t, int sector,
                                   float dist, boolean dead, float dieT) {
        int w = g.width(), h = g.height();
        // Two sectors split the screen: sector 0 is centred at w/4 and sector 1 at 3w/4.
        float x = w * (sector + 0.5f) / 2f;
        // Scale falls linearly with distance: dist 0 gives 1, dist 70 gives 0.5, and from about
        // 128.8 onward it is clamped at 0.08.
        float persp = Math.max(0.08f, 1f - dist / 140f);
        // Near enemies stand lower on screen: persp 1 puts the feet at 0.98h, and persp 0.08 puts
        // them just under the horizon at about 0.649h.
        float groundY = h * 0.62f + h * 0.36f * persp;
        float s = h * 0.30f * persp;
        int col;
        // The dead tint's alpha grows with dieT: dieT 0 gives 40 and dieT 1 gives 240.
        if (dead) col = Gfx.argb((int) (200 * dieT + 40), 90, 40, 34);
        else col = t.vehicle ? Gfx.rgb(70, 76, 60) : Gfx.rgb(88, 92, 66);
        // Flyers rise toward 0.30h when near and sink toward 0.392h at the minimum scale.
        float y = t.flying ? h * 0.30f + h * 0.10f * (1f - persp) : groundY;

        // Each special shape returns early, so the infantry parts below never draw for it. Here
        // col only tints the turret; the hull, barrel and tracks keep fixed colours.
        if (t.id == 15 || t.id == 16) { // hull, turret, barrel, tracks
            g.rect(x - s * 0.8f, y - s * 0.4f, s * 1.6f, s * 0.4f, Gfx.rgb(62, 68, 52));
            g.rect(x - s * 0.45f, y - s * 0.62f, s * 0.9f, s * 0.3f, col);
            g.line(x, y - s * 0.48f, x + s * 0.9f, y - s * 0.6f,
                    s * 0.09f, Gfx.rgb(40, 44, 34));
            g.rect(x - s * 0.8f, y - s * 0.08f, s * 1.6f, s * 0.12f, Gfx.rgb(38, 40, 34));
            return;
        }
        // Type 17 gets a body and a side block in col, a long translucent bar above the body and a
        // short vertical line past the right end.
        if (t.id == 17) {
            g.rect(x - s*0.6f, y - s*0.5f, s*1.2f, s*0.45f, col);
            g.rect(x + s*0.5f, y - s*0.4f, s*0.7f, s*0.1f, col);
            g.line(x - s*1.0f, y - s*0.55f, x + s*1.0f, y - s*0.55f,
                    s*0.05f, Gfx.argb(160, 30, 30, 30));
            g.line(x + s*1.1f, y - s*0.5f, x + s*1.1f, y - s*0.2f,
                    s*0.06f, Gfx.rgb(40, 40, 40));
            return;
        }
        // col is not used here, so a dead flying enemy keeps its normal colours.
        if (t.flying) {
            g.rect(x - s * 0.35f, y - s * 0.3f, s * 0.7f, s * 0.22f, Gfx.rgb(70, 70, 80));
            g.line(x - s * 0.6f, y - s * 0.35f, x + s * 0.6f, y - s * 0.35f,
                    s * 0.05f, Gfx.rgb(50, 50, 60));
            g.circle(x, y - s * 0.19f, s * 0.08f, Gfx.rgb(220, 60, 50));
            return;
        }

        // infantry — legs, torso, head, weapon line
        g.line(x - s * 0.12f, y, x - s * 0.08f, y - s * 0.42f,
                s * 0.1f, Gfx.rgb(52, 54, 40));
        g.line(x + s * 0.12f, y, x + s * 0.08f, y - s * 0.42f,
                s * 0.1f, Gfx.rgb(52, 54, 40));
        // The torso is the only infantry part drawn in col, so the death tint shows there while
        // the legs, head and weapon keep fixed colours.
        g.rect(x - s * 0.2f, y - s * 0.78f, s * 0.4f, s * 0.4f, col);
        // The head centre sits 0.88s above the feet. The helmet triangle is 1.2 head radii wide
        // each side and rises 1.7 radii above the head centre.
        float headR = s * 0.13f, headY = y - s * 0.88f;
        g.circle(x, headY, headR, Gfx.rgb(210, 170, 130));   // head
        g.poly(new float[]{x - headR * 1.2f, x, headR * 1.2f + x},
                new float[]{headY, headY - headR * 1.7f, headY},
                Gfx.rgb(66, 70, 50));                         // helmet
        g.line(x + s * 0.10f, y - s * 0.6f, x + s * 0.5f, y - s * 0.5f,
                s * 0.06f, Gfx.rgb(35, 32, 28));              // rifle
        // Types 4 and 9 get a second, thinner barrel reaching to 0.7s instead of 0.5s.
        if (t.id == 4 || t.id == 9) // second, longer barrel
            g.line(x + s * 0.10f, y - s * 0.6f, x + s * 0.7f, y - s * 0.52f,
                    s * 0.045f, Gfx.rgb(30, 28, 24));
        // The vest covers the top of the torso. The vehicle check keeps it off vehicle types that
        // reach this infantry path.
        if (t.heavyOnly && !t.vehicle)
            g.rect(x - s * 0.24f, y - s * 0.78f, s * 0.48f, s * 0.16f,
                    Gfx.rgb(50, 52, 58));                     // heavy vest
    }

    // ------- scene composition ---------------------------------------------

    /**
     * Battle scene: environment, enemies with health bars, effects, player
     * weapon, crosshair, full-screen overlays and HUD.
     */
    public static void battle(Gfx g, BattleEngine en) {
        int w = g.width(), h = g.height();
        // Shake offsets are sine and cosine of time at different rates, scaled by the amplitude
        // and by the remaining shakeT, so the offset shrinks to zero as shakeT runs out.
        float sx = 0, sy = 0;
        if (en.shakeT > 0 && !reducedMotion) {
            sx = (float) Math.sin(en.time * 55) * en.shakeAmp * en.shakeT;
            sy = (float) Math.cos(en.time * 47) * en.shakeAmp * en.shakeT;
        }
        // The wrapper is created only when there is an offset. The flashes, tints and HUD below
        // use g directly, so they stay still while the world shakes.
        Gfx scene = (sx != 0 || sy != 0) ? new ShiftGfx(g, sx, sy) : g;

        // Order matters: scenery sits between sky and ground, so ground trims any prop below the
        // horizon.
        sky(scene, en.mission.front);
        scenery(scene, en.mission.front);
        ground(scene, en.mission.front);

        // sector mark on ground
        float hx = w / 2, hy = h * 0.62f;
        // A faint divider at w/2 separates the two sectors. The tinted rectangle fills the aimed
        // half below the horizon.
        scene.line(hx, hy, hx, h, 2, Gfx.argb(60, 255, 255, 255));
        scene.rect(en.aimSector * w / 2, hy, w / 2, h * 0.38f, Gfx.argb(28, 255, 235, 120)); // aim cone

        // enemies (far → near for proper occlusion)
        for (int i = en.enemies.size() - 1; i >= 0; i--) {
            // The list is walked from its last entry to its first, so entries earlier in the list
            // are drawn on top of later ones.
            BattleEngine.Enemy e = en.enemies.get(i);
            enemySprite(scene, e.type, e.sector, e.dist, e.dead, e.dieT);
            if (!e.dead) {
                // These lines repeat enemySprite's sector, perspective and base-height formulas;
                // if those change, these must change with them or the bar drifts off the sprite.
                float ex = w * (e.sector + 0.5f) / 2f;
                float pc = Math.max(0.08f, 1f - e.dist / 140f);
                float base = e.type.flying ? h * 0.30f + h * 0.10f * (1 - pc)
                        : h * 0.62f + h * 0.36f * pc;
                float bw = w * 0.09f;
                // The bar sits 14px above the sprite height (0.30h times the scale), on a dark 6px
                // backing.
                scene.rect(ex - bw / 2, base - h * 0.30f * pc - 14, bw, 6,
                        Gfx.argb(160, 30, 30, 30));
                // The red fill is a share of the backing width: hp 30 of type hp 60 fills half.
                // Negative hp fills nothing, and max(1, ...) avoids dividing by zero.
                scene.rect(ex - bw / 2, base - h * 0.30f * pc - 14,
                        bw * Math.max(0, e.hp) / Math.max(1, e.type.hp),
                        6, Gfx.rgb(220, 60, 50));
            }
        }

        // smoke
        for (float[] s : en.smokes)
            scene.circle(w * s[0], s[1] * h, s[2] * (2 - s[3]) * 6f,
                    Gfx.argb((int)(s[3] * 60), 80, 80, 84));

        // booms
        for (float[] b : en.booms) {
            // k is the remaining-life fraction. The radius runs from b[4] at k=0 to b[2] at k=1,
            // so with b[2]=10, b[4]=50 and k=0.5 it is 30. Both rings fade with k.
            float k = b[3], r = b[2] + (b[4] - b[2]) * (1 - k);
            scene.circle(w * b[0], h * b[1], r, Gfx.argb((int)(k * 220), 255, 150, 40));
            scene.circle(w * b[0], h * b[1], r * 0.55f, Gfx.argb((int)(k * 240), 255, 230, 120));
        }
        // tracers (type 1 in yellow, others in red)
        for (float[] t : en.tracers) {
            // Tracer layout: t[0..3] are start and end as screen fractions, t[4] scales alpha, and
            // t[5] picks the colour.
            int col = t[5] == 1 ? Gfx.argb((int)(t[4] * 230), 255, 230, 130)
                    : Gfx.argb((int)(t[4] * 230), 255, 90, 60);
            scene.line(t[0] * w, t[1] * h, t[2] * w, t[3] * h, 3.5f, col);
        }

        // player weapon model
        drawPlayerWeapon(scene, en);

        // muzzle flash
        if (en.muzzleT > 0) {
            // The muzzle flash stays fixed at bottom centre whatever sector is aimed.
            float mx = w * 0.5f, my = h * 0.80f;
            scene.circle(mx, my, 26, Gfx.argb(220, 255, 230, 130));
            scene.circle(mx, my, 46, Gfx.argb(120, 255, 160, 50));
        }

        // crosshair at aim point
        float cx = w * (en.aimSector + 0.5f) / 2f, cy = h * 0.45f;
        // The crosshair centre uses the same sector mapping as enemies: sector 1 gives x = 0.75w,
        // at a fixed height of 0.45h.
        scene.line(cx - 18, cy, cx + 18, cy, 3, Gfx.rgb(255, 240, 150));
        scene.line(cx, cy - 18, cx, cy + 18, 3, Gfx.rgb(255, 240, 150));
        scene.circle(cx, cy, 4, Gfx.rgb(255, 240, 150));

        // damage vignette + cover tint
        if (en.damageFlashT > 0)
            g.rect(0, 0, w, h, Gfx.argb((reducedFlash ? 40 : 90)
                    * (en.damageFlashT > 0.25f ? 1 : 0), 200, 30, 20));
        // The damage vignette above has alpha 0 once damageFlashT drops to 0.25 or below, so it
        // only shows in the early part of the flash. The cover tint stays on for as long as
        // covering is set.
        if (en.covering) g.rect(0, 0, w, h, Gfx.argb(46, 40, 60, 90));

        // nuke flash
        if (en.nukeFlashT > 0) {
            // In reduced mode there is no full-screen fill. A fixed-alpha disc grows as nukeFlashT
            // falls: at nukeFlashT 2 its radius is 0.3w.
            if (reducedFlash) {
                g.circle(w / 2f, h / 2f, (3 - en.nukeFlashT) * w * 0.3f,
                        Gfx.argb(90, 255, 240, 200));
            } else {
                // The fill alpha is capped at 200: nukeFlashT 3 would give 270 and is cut to 200,
                // while 1 gives 90. The fireball radius grows as (3 - nukeFlashT)*0.25w.
                g.rect(0, 0, w, h, Gfx.argb((int) Math.min(200, en.nukeFlashT * 90),
                        255, 250, 230));
                // expanding fireball
                float fr = (3 - en.nukeFlashT) * w * 0.25f;
                g.circle(w / 2f, h * 0.4f, fr, Gfx.argb(160, 255, 180, 60));
            }
        }

        // The HUD is drawn last on the unshifted surface, so it stays on top and never shakes.
        hud(g, en);
    }

    /**
     * Draws the weapon as a line from bottom centre toward the aimed sector, plus the reload label
     * and the cover edge.
     */
    static void drawPlayerWeapon(Gfx g, BattleEngine en) {
        int w = g.width(), h = g.height();
        float bx = w * 0.5f, by = h * 1.0f;
        Model.Weapon wp = Model.WEAPONS.get(en.weaponId);
        // The tip swings by a sine of the sector offset: sector 0 gives sin(-0.22), about -0.218,
        // so the tip lands near 0.435w; sector 1 lands near 0.565w.
        float tip = (float) Math.sin((en.aimSector - 0.5f) * 0.44f) * w * 0.3f + bx;
        float tipY = by - h * 0.2f;
        // A wide dark stroke with a narrower lighter one over it gives the barrel an outline.
        g.line(bx, by, tip, tipY, 16, Gfx.rgb(46, 44, 40));
        g.line(bx, by, tip, tipY, 8, Gfx.rgb(70, 66, 60));
        // Sniper-class weapons add a thin dark stroke slightly above the barrel.
        if (wp.cls == Model.CLS_SNIPER)
            g.line(bx, by - 10, tip, tipY - 4, 5, Gfx.rgb(30, 28, 26));
        if (en.reloading)
            g.text(bx, by - h * 0.1f, h * 0.035f, Gfx.rgb(255, 220, 100), "بتلقم...", 0);
        // The cover edge is drawn after the barrel, so it covers the barrel's base.
        if (en.covering) { // cover edge at bottom
            g.rect(0, h * 0.88f, w, h * 0.12f, Gfx.rgb(110, 92, 62));
            g.rect(0, h * 0.88f, w, 6, Gfx.rgb(140, 120, 85));
        }
    }

    /**
     * Two translucent bars across the top: health, weapon name, ammo, wave and kills, then
     * grenades, medkits and strikes.
     */
    static void hud(Gfx g, BattleEngine en) {
        int w = g.width(), h = g.height();
        Model.Weapon wp = Model.WEAPONS.get(en.weaponId);
        // top bar
        g.rect(0, 0, w, h * 0.085f, Gfx.argb(170, 16, 18, 22));
        g.rect(w * 0.03f, h * 0.020f, w * 0.30f, h * 0.020f, Gfx.rgb(60, 20, 20));
        // The bar width is the health share of 0.30w, with negative health drawn as empty. The
        // colour thresholds compare raw hp (above 50 green, above 25 amber, else red), not a share
        // of playerHpMax.
        g.rect(w * 0.03f, h * 0.020f, w * 0.30f * Math.max(0, en.playerHp) / en.playerHpMax,
                h * 0.020f, en.playerHp > 50 ? Gfx.rgb(80, 200, 90)
                        : en.playerHp > 25 ? Gfx.rgb(230, 180, 50) : Gfx.rgb(220, 60, 40));
        g.text(w * 0.03f, h * 0.065f, h * 0.024f, Gfx.rgb(235, 235, 235), "صحة " + en.playerHp, -1);
        g.text(w * 0.5f, h * 0.035f, h * 0.024f, Gfx.rgb(220, 220, 220), wp.name, 0);
        g.text(w * 0.5f, h * 0.072f, h * 0.028f, Gfx.rgb(255, 230, 140),
                "ذخيرة " + en.magAmmo + " / " + en.reserveAmmo, 0);
        g.text(w * 0.97f, h * 0.035f, h * 0.022f, Gfx.rgb(235, 235, 235),
                "موجة " + en.wave + "/" + en.mission.waves, 1);
        g.text(w * 0.97f, h * 0.070f, h * 0.024f, Gfx.rgb(255, 210, 120),
                "قتلى " + en.kills + "/" + en.killTarget, 1);
        // second bar: grenades / medkits / support
        g.rect(0, h * 0.085f, w, h * 0.048f, Gfx.argb(150, 16, 18, 22));
        // The strike count is the sum of the first three entries of strikesLeft.
        g.text(w * 0.03f, h * 0.118f, h * 0.026f, Gfx.rgb(240, 240, 228),
                "قنابل " + en.grenades + "   إسعاف " + en.medkits
                        + "   ضربات " + (en.strikesLeft[0] + en.strikesLeft[1] + en.strikesLeft[2]), -1);
    }

    /** Magazine row as ASCII cells (at most 30), followed by the ammo counts. */
    static String mag(BattleEngine en) {
        // Builds a text gauge: one cell per round, capped at 30, with filled cells scaled to the
        // magazine.
        StringBuilder sb = new StringBuilder();
        Model.Weapon wp = Model.WEAPONS.get(en.weaponId);
        int cells = Math.min(wp.mag, 30);
        // For a magazine of 100 with 50 loaded: cells = 30 and filled = round(30*0.5) = 15. A zero
        // magazine gives 0 cells and skips the division.
        int filled = Math.round(cells * (wp.mag == 0 ? 0 : (float) en.magAmmo / wp.mag));
        for (int i = 0; i < cells; i++) sb.append(i < filled ? "|" : ".");
        sb.append(" ").append(en.magAmmo).append("/").append(en.reserveAmmo);
        return sb.toString();
    }

    /**
     * Vehicle scene: scrolling road for ground rides, sky/clouds/ground for
     * the aircraft, muzzle flash, pursuer warning, explosions, HUD and damage flash.
     */
    public static void vehicle(Gfx g, VehicleEngine en) {
        int w = g.width(), h = g.height();
        // Shake here is horizontal only, using the same decay by shakeT as in battle.
        float sx = 0;
        if (en.shakeT > 0 && !reducedMotion)
            sx = (float) Math.sin(en.time * 50) * en.shakeAmp * en.shakeT;
        // Only the ground ride's sky and ground go through the shifted wrapper; the road, vehicle,
        // effects and HUD below use g and stay still.
        Gfx s = (sx != 0) ? new ShiftGfx(g, sx, 0) : g;

        // The aircraft gets its own sky and clouds, while ground rides reuse front 2's sky and
        // ground.
        boolean air = en.vehicle.kind == Model.VEH_JET;
        if (air) {
            for (int i = 0; i < 8; i++)
                g.rect(0, i * h / 8f, w, h / 8f + 1,
                        lerp(Gfx.rgb(200, 225, 245), Gfx.rgb(90, 140, 200), i / 7f));
            for (int i = 0; i < 6; i++) {
                // Cloud x scrolls with progress and wraps across w+200, so it runs from -100 to
                // w+99. For example i=1, progress 400 and w 800 give (173+200) % 1000 - 100 = 273.
                float cx = ((i * 173 + (int) (en.progress * 0.5)) % (w + 200)) - 100;
                g.circle(cx, h * (0.12f + (i % 3) * 0.12f), 30 + (i % 3) * 14,
                        Gfx.argb(120, 255, 255, 255));
            }
            // grassland below
            g.rect(0, h * 0.78f, w, h * 0.22f, Gfx.rgb(70, 90, 70));
        } else {
            sky(s, 2);
            ground(s, 2);
            // perspective road
            float horizon = h * 0.55f;
            // The road is a trapezoid, 0.30w..0.70w wide at the horizon and -0.2w..1.2w at the
            // bottom, so its sides run off screen.
            g.poly(new float[]{w * 0.30f, w * 0.70f, w, w * 1.2f, -w * 0.2f, 0},
                    new float[]{horizon, horizon, h, h, h, h}, Gfx.rgb(56, 56, 60));
            for (int lane = 0; lane < 3; lane++) {
                // Each lane line runs from the lane centre at the bottom toward the middle, shrunk
                // to 20% of its offset at the horizon. Lane 0 starts near 0.433w and ends at w/6.
                float lx = (lane + 0.5f) * w / 3f;
                g.line(w * 0.5f + (lx - w * 0.5f) * 0.2f, horizon, lx, h,
                        3, Gfx.argb(120, 240, 240, 240)); // lane lines
            }
            // dashes
            float off = (en.progress * 2) % 60;
            // Dashes repeat every 60px, shifted by progress so they scroll down. k grows from 0 at
            // the horizon to 1 at the bottom edge and scales both the width (k*8+1) and the length
            // (k*30+4). Dashes past the bottom are skipped.
            for (int i = 0; i < 8; i++) {
                float y = horizon + i * 60 + off;
                if (y > h) continue;
                float k = (y - horizon) / (h * 0.45f);
                g.rect(w * 0.5f - k * 4, y, k * 8 + 1, k * 30 + 4,
                        Gfx.argb(200, 250, 240, 200));
            }
        }
        // vehicle body at fixed screen position (road scrolls under you)
        float vx = (en.lane + 0.5f) * w / 3f, vy = h * (air ? 0.72f : 0.82f);
        // The vehicle is centred on its lane's third of the screen (lane 0..2 at w/6, w/2, 5w/6),
        // at 0.72h for the aircraft and 0.82h otherwise. The aircraft draws wings, then fins, then
        // fuselage, so the fuselage covers the inner edges.
        if (air) {
            // aircraft: wings, tail fins, fuselage, canopy, exhaust glow
            g.poly(new float[]{vx - 95, vx - 12, vx - 4, vx - 30},
                    new float[]{vy + 34, vy - 2, vy + 10, vy + 44}, Gfx.rgb(105, 114, 128));
            g.poly(new float[]{vx + 95, vx + 12, vx + 4, vx + 30},
                    new float[]{vy + 34, vy - 2, vy + 10, vy + 44}, Gfx.rgb(105, 114, 128));
            g.poly(new float[]{vx - 34, vx - 8, vx - 8, vx - 22},
                    new float[]{vy + 66, vy + 40, vy + 50, vy + 72}, Gfx.rgb(88, 96, 110));
            g.poly(new float[]{vx + 34, vx + 8, vx + 8, vx + 22},
                    new float[]{vy + 66, vy + 40, vy + 50, vy + 72}, Gfx.rgb(88, 96, 110));
            g.poly(new float[]{vx, vx - 16, vx - 12, vx + 12, vx + 16},
                    new float[]{vy - 46, vy - 10, vy + 66, vy + 66, vy - 10},
                    Gfx.rgb(122, 132, 148));
            g.circle(vx, vy - 14, 9, Gfx.rgb(170, 210, 235));
            // The exhaust radius swings between 7 and 10 plus 3 with time, giving a flicker.
            g.circle(vx, vy + 74, (float) Math.sin(en.time * 40) * 3 + 10, Gfx.argb(200, 255, 170, 60));
            g.circle(vx, vy + 82, 6, Gfx.argb(160, 255, 220, 120));
        } else if (en.vehicle.kind == Model.VEH_MOTO) { // bike
            // Bike: two wheels, a frame joining them at a point above and ahead of centre, and a
            // rider head.
            g.circle(vx - 16, vy + 18, 12, Gfx.rgb(30, 30, 32));
            g.circle(vx + 16, vy + 18, 12, Gfx.rgb(30, 30, 32));
            g.line(vx - 16, vy + 18, vx + 6, vy - 6, 7, Gfx.rgb(120, 40, 36));
            g.line(vx + 16, vy + 18, vx + 6, vy - 6, 7, Gfx.rgb(120, 40, 36));
            g.circle(vx + 6, vy - 18, 8, Gfx.rgb(210, 170, 130));
        } else { // jeep
            // Jeep: body, a narrower upper block and two wheels.
            g.rect(vx - 34, vy - 14, 68, 30, Gfx.rgb(96, 104, 76));
            g.rect(vx - 24, vy - 28, 48, 16, Gfx.rgb(80, 88, 64));
            g.circle(vx - 22, vy + 18, 10, Gfx.rgb(28, 28, 30));
            g.circle(vx + 22, vy + 18, 10, Gfx.rgb(28, 28, 30));
        }
        // The muzzle flash sits just above the vehicle in its lane.
        if (en.muzzleT > 0)
            g.circle(vx, vy - 34, 16, Gfx.argb(220, 255, 230, 130));
        // pursuer warning
        if (en.chaseActive) {
            // The banner and its label show while a pursuer is active.
            g.rect(w * 0.40f, h * 0.30f, w * 0.20f, h * 0.05f, Gfx.rgb(140, 40, 36));
            g.text(w * 0.5f, h * 0.28f, h * 0.026f, Gfx.rgb(255, 120, 100),
                    "عدو بيلاحقك!", 0);
        }
        for (float[] b : en.booms) {
            // Same growth as battle booms: the radius moves from b[4] at k=0 toward b[2] at k=1,
            // and the alpha fades with k.
            float growth = b[4] - b[2], k = b[3];
            g.circle(b[0] * w, b[1] * h, b[2] + growth * (1 - k),
                    Gfx.argb((int)(k * 220), 255, 150, 40));
        }
        // HUD
        g.rect(0, 0, w, h * 0.085f, Gfx.argb(170, 16, 18, 22));
        g.rect(w * 0.03f, h * 0.020f, w * 0.30f, h * 0.020f, Gfx.rgb(60, 20, 20));
        // Armour is shown as the share of the vehicle's armor value, with negative hp drawn as
        // empty.
        g.rect(w * 0.03f, h * 0.020f, w * 0.30f * Math.max(0, en.hp) / en.vehicle.armor,
                h * 0.020f, Gfx.rgb(80, 200, 90));
        g.text(w * 0.03f, h * 0.065f, h * 0.024f, Gfx.rgb(235, 235, 235),
                "درع " + Math.max(0, en.hp), -1);
        // Speed is shown as a whole percentage: 0.75 shows 75.
        g.text(w * 0.5f, h * 0.05f, h * 0.030f, Gfx.rgb(255, 230, 140),
                "سرعة " + (int)(en.speed * 100) + "%", 0);
        g.text(w * 0.97f, h * 0.035f, h * 0.022f, Gfx.rgb(235, 235, 235),
                (int) en.progress + "/" + (int) en.goal + " م", 1);
        // The lane or altitude value indexes a name table, so it must be a valid index into that
        // array.
        g.text(w * 0.97f, h * 0.070f, h * 0.022f, Gfx.rgb(200, 220, 255),
                air ? ("ارتفاع " + VehicleEngine.ALT_NAMES[en.altitude])
                    : ("مسار " + VehicleEngine.LANE_NAMES[en.lane]), 1);
        // The damage flash is skipped entirely under reducedFlash rather than toned down.
        if (en.damageFlashT > 0 && !reducedFlash)
            g.rect(0, 0, w, h, Gfx.argb(70, 200, 30, 20));
    }

    // ------- training scene ------------------------------------------------

    public static void training(Gfx g, TrainingEngine en) {
        // Training scene: a fixed front-3 backdrop, a firing line, sector highlight, targets,
        // booms, muzzle flash, barrel and a score HUD. No shake is applied.
        int w = g.width(), h = g.height();
        sky(g, 3);
        ground(g, 3);
        // firing line (earth bunker)
        g.rect(0, h * 0.55f, w, h * 0.08f, Gfx.rgb(120, 100, 80));
        // Here the sector divider and aim highlight start at 0.50h, above the firing line, rather
        // than at the battle horizon.
        float hx = w / 2, hy = h * 0.50f;
        g.line(hx, hy, hx, h, 2, Gfx.argb(50, 255, 255, 255));
        g.rect(en.aimSector * w / 2, hy, w / 2, h - hy, Gfx.argb(26, 255, 235, 120));

        for (TrainingEngine.Target t : en.tList) {
            float tx = w * (t.sector + 0.5f) / 2f;
            // The scale floor is 0.2, higher than battle's 0.08, so distant targets stay readable.
            float pc = Math.max(0.2f, 1f - t.dist / 140f);
            // This reduces to groundY + 0.12h*pc: dist 70 gives pc 0.5 and ty 0.68h. The radius is
            // then 0.035h + 10.
            float groundY = h * 0.62f, ty = groundY + h * 0.30f * pc - h * 0.18f * pc;
            float r = h * 0.07f * pc + 10;
            // Targets with civilian set draw as white and blue discs with a letter; the others
            // draw as a red-white-red bullseye.
            if (t.civilian) {
                g.circle(tx, ty, r, Gfx.rgb(240, 240, 240));
                g.circle(tx, ty, r * 0.60f, Gfx.rgb(90, 160, 230));
                g.text(tx, ty + r * 0.2f, r * 0.6f, Gfx.rgb(20, 40, 80), "م", 0);
            } else {
                g.circle(tx, ty, r, Gfx.rgb(200, 50, 40));
                g.circle(tx, ty, r * 0.66f, Gfx.rgb(245, 245, 240));
                g.circle(tx, ty, r * 0.33f, Gfx.rgb(200, 50, 40));
            }
        }
        for (float[] b : en.booms) {
            float growth = b[4] - b[2], k = b[3];
            g.circle(b[0] * w, b[1] * h, b[2] + growth * (1 - k),
                    Gfx.argb((int)(k * 220), 255, 150, 40));
        }
        if (en.muzzleT > 0)
            g.circle(w * 0.5f, h * 0.85f, 24, Gfx.argb(220, 255, 230, 130));
        // A fixed barrel rises from bottom centre.
        g.line(w * 0.5f, h, w * 0.5f, h * 0.82f, 14, Gfx.rgb(46, 44, 40));
        // HUD
        g.rect(0, 0, w, h * 0.085f, Gfx.argb(170, 16, 18, 22));
        g.text(w * 0.03f, h * 0.045f, h * 0.028f, Gfx.rgb(255, 230, 140),
                "نقاط " + en.score, -1);
        g.text(w * 0.97f, h * 0.045f, h * 0.026f, Gfx.rgb(235, 235, 235),
                "إصابات " + en.hits + "  إفلات " + en.misses, 1);
    }

    /**
     * Drop mode map view: plane and descent while dropping, then a top-down ground view. World
     * coordinates 0..800 are mapped into the inset map rectangle with y flipped.
     */
    public static void drop(Gfx g, DropEngine en) {
        int w = g.width(), h = g.height();
        // map background by biome
        int[] pal = {Gfx.rgb(38, 48, 40), Gfx.rgb(50, 52, 44), Gfx.rgb(56, 48, 36), Gfx.rgb(44, 46, 54)};
        // The map background colour is indexed by mapIdx clamped to 0..3.
        g.rect(0, 0, w, h, pal[Math.max(0, Math.min(3, en.mapIdx))]);
        // The map rectangle has a 4% margin and takes 80% of the height, leaving room at the
        // bottom for the HUD.
        float mx = w * 0.04f, my = h * 0.04f, mw = w * 0.92f, mh = h * 0.80f;
        // grid
        for (int i = 1; i < 8; i++) {
            g.line(mx + mw * i / 8f, my, mx + mw * i / 8f, my + mh, 1, Gfx.argb(40, 255, 255, 255));
            g.line(mx, my + mh * i / 8f, mx + mw, my + mh * i / 8f, 1, Gfx.argb(40, 255, 255, 255));
        }
        // if dropping, show plane + jump bands
        if (en.phase == DropEngine.PH_PLANE || en.phase == DropEngine.PH_DESCENT) {
            // The top and bottom thirds of the map are tinted as the two jump bands.
            float band = mh / 3f;
            g.rect(mx, my, mw, band, Gfx.argb(40, 120, 160, 255));
            g.rect(mx, my + 2f * mh / 3f, mw, band, Gfx.argb(40, 255, 180, 80));
            // World-to-map transform used throughout: x 400 maps to mx+0.5mw, and y 800 maps to
            // the top edge my, because y is flipped.
            float ox = mx + mw * (en.planeX / 800f),
                  oy = my + mh * (1 - en.planeY / 800f);
            g.circle(ox, oy, 12, Gfx.rgb(230, 235, 240));
            g.line(ox - 22, oy, ox + 22, oy, 8, Gfx.rgb(200, 205, 210));
            if (en.phase == DropEngine.PH_DESCENT) {
                // During descent the player dot is tied to the plane's row by a faint line.
                float px = mx + mw * (en.px / 800f), py = my + mh * (1 - en.py / 800f);
                g.circle(px, py, 8, Gfx.rgb(255, 230, 130));
                g.line(px, py, px, oy, 2, Gfx.argb(120, 255, 230, 130));
            }
            g.text(w * 0.5f, h * 0.90f, h * 0.03f, Gfx.rgb(255, 225, 150),
                    en.phase == DropEngine.PH_PLANE ? "دوس اقفز في الوقت المناسب" : "نازل بالبرشوت...", 0);
            // The early return skips the ground view while in the plane or descent phases.
            return;
        }
        // ground phase: safe zone, buildings, vehicles, bags, engaged bots, effects, player
        float cx = mx + mw * (en.zx / 800f), cy = my + mh * (1 - en.zy / 800f);
        // The safe-zone ring is 48 line segments. Its radius scales by the map width only, so it
        // is a circle in screen pixels.
        float cr = mw * (en.radius / 800f);
        for (int i = 0; i < 48; i++) {
            double a0 = i * 2 * Math.PI / 48, a1 = (i + 1) * 2 * Math.PI / 48;
            g.line((float) (cx + Math.cos(a0) * cr), (float) (cy + Math.sin(a0) * cr),
                    (float) (cx + Math.cos(a1) * cr), (float) (cy + Math.sin(a1) * cr),
                    3, Gfx.argb(220, 120, 200, 255));  // safe-zone ring (blue)
        }
        // buildings coloured by kind, grey once looted
        for (DropEngine.Building b : en.map.buildings) {
            // Buildings are 14px squares centred on their mapped position.
            float bx = mx + mw * (b.x / 800f), by = my + mh * (1 - b.y / 800f);
            // A looted building is grey whatever its kind. Houses and other kinds get the default
            // brown.
            g.rect(bx - 7, by - 7, 14, 14, b.looted ? Gfx.rgb(70, 70, 74)
                    : b.kind == DropEngine.BL_DEPOT ? Gfx.rgb(160, 90, 60) : b.kind == DropEngine.BL_PHARM ? Gfx.rgb(90, 150, 90)
                    : b.kind == DropEngine.BL_GARAGE ? Gfx.rgb(90, 110, 160) : b.kind == DropEngine.BL_SHOP ? Gfx.rgb(170, 140, 60)
                    : Gfx.rgb(120, 105, 90));
        }
        for (DropEngine.VehSpot v : en.map.vehicles) {
            float vx = mx + mw * (v.x / 800f), vy = my + mh * (1 - v.y / 800f);
            g.rect(vx - 9, vy - 5, 18, 10, Gfx.rgb(90, 190, 200));
        }
        // Only bags not yet taken, and only living bots that are engaged, are drawn; other bots
        // stay hidden.
        for (DropEngine.Bag b : en.bags) if (!b.taken) {
            float bx = mx + mw * (b.x / 800f), by = my + mh * (1 - b.y / 800f);
            g.circle(bx, by, 5, Gfx.rgb(230, 200, 90));
        }
        for (DropEngine.Bot b : en.bots) if (!b.dead && b.engaged) {
            float bx = mx + mw * (b.x / 800f), by = my + mh * (1 - b.y / 800f);
            g.circle(bx, by, 8, Gfx.rgb(220, 60, 50));
        }
        for (float[] t : en.tracers) {
            int col = t[5] == 1 ? Gfx.argb((int)(Math.max(0, t[4]) * 220), 255, 230, 150)
                    : Gfx.argb((int)(Math.max(0, t[4]) * 220), 255, 110, 90);
            // Tracers use normalised coordinates where 0.1..0.9 spans the map rectangle: x 0.1
            // maps to mx and 0.9 to mx+mw, while y 0.9 maps to the top and 0.1 to the bottom.
            // Alpha is clamped at 0.
            g.line(mx + (t[0] - 0.1f) * mw / 0.8f, my + (0.9f - t[1]) * mh / 0.8f,
                    mx + (t[2] - 0.1f) * mw / 0.8f, my + (0.9f - t[3]) * mh / 0.8f,
                    3, col);
        }
        for (float[] b : en.booms) {
            float k = Math.max(0, b[3]);
            // Unlike battle, the radius here is b[2] plus (1-k)*b[4], so b[4] is added growth
            // rather than a final radius.
            g.circle(mx + (b[0] - 0.1f) * mw / 0.8f, my + (0.9f - b[1]) * mh / 0.8f,
                    b[2] + (1 - k) * b[4], Gfx.argb((int)(k * 180), 255, 150, 60));
        }
        // player + facing indicator
        float px = mx + mw * (en.px / 800f), py = my + mh * (1 - en.py / 800f);
        // facing counts in eighths of a turn: 0 points up the screen (fy = -1), 2 right, 4 down.
        // side is the direction a quarter turn clockwise.
        double ang = en.facing * Math.PI / 4;
        float fx = (float) Math.sin(ang),
              fy = -(float) Math.cos(ang);
        double side = ang + Math.PI / 2;
        float sideX = (float) Math.sin(side),
              sideY = -(float) Math.cos(side);
        // Arrow: tip 14px ahead, two back corners 8px behind and 8px to each side, and a notch 4px
        // behind the centre.
        g.poly(new float[]{px + fx * 14, px - fx * 8 + sideX * 8,
                        px - fx * 4, px - fx * 8 - sideX * 8},
                new float[]{py + fy * 14, py - fy * 8 + sideY * 8,
                        py - fy * 4, py - fy * 8 - sideY * 8}, Gfx.rgb(250, 250, 250));
        if (en.muzzleT > 0)
            g.circle(px + fx * 18, py + fy * 18, 7, Gfx.argb(220, 255, 230, 130));
        // bottom HUD
        g.rect(0, h * 0.86f, w, h * 0.14f, Gfx.argb(190, 14, 16, 20));
        g.text(w * 0.03f, h * 0.905f, h * 0.026f, Gfx.rgb(255, 230, 140),
                "صحة " + en.playerHp + (en.armor > 0 ? " + درع " + en.armor : ""), -1);
        g.text(w * 0.97f, h * 0.905f, h * 0.026f, Gfx.rgb(235, 235, 235),
                "باقي " + en.aliveBots() + "  قتلت " + en.kills, 1);
        // When several flags are set, inside wins over driving, and driving over walking.
        String stance = en.inside ? "جوه مبنى" : en.driving ? "سايق" : en.walking ? "ماشي" : "واقف";
        g.text(w * 0.5f, h * 0.955f, h * 0.024f, Gfx.rgb(180, 200, 230), stance + " - " + en.map.name, 0);
        // The flash alpha scales with damageFlashT*90 and is skipped under reducedFlash.
        if (en.damageFlashT > 0 && !reducedFlash)
            g.rect(0, 0, w, h, Gfx.argb((int)(en.damageFlashT * 90), 255, 40, 30));
    }

    /** Common menu scene: gradient backdrop, sun with crosshair, title and subtitle. */
    public static void menuBackdrop(Gfx g, String title, String subtitle) {
        int w = g.width(), h = g.height();
        // Ten overlapping bands blend from the darker colour at the top to the warmer one at the
        // bottom.
        for (int i = 0; i < 10; i++)
            g.rect(0, i * h / 10f, w, h / 10f + 1,
                    lerp(Gfx.rgb(26, 30, 36), Gfx.rgb(52, 44, 40), i / 9f));
        // Two translucent discs with a crosshair through them, sized from h; the title and
        // subtitle are placed below in multiples of the disc radius.
        float sx = w / 2f, sy = h * 0.22f, sr = h * 0.10f;
        g.circle(sx, sy, sr, Gfx.argb(60, 255, 90, 60));
        g.circle(sx, sy, sr * 0.66f, Gfx.argb(80, 255, 140, 60));
        g.line(sx - sr * 1.3f, sy, sx + sr * 1.3f, sy, 4, Gfx.rgb(255, 200, 90));
        g.line(sx, sy - sr * 1.3f, sx, sy + sr * 1.3f, 4, Gfx.rgb(255, 200, 90));
        g.circle(sx, sy, 7, Gfx.rgb(255, 220, 120));
        // title and subtitle
        g.text(sx, sy + sr * 1.8f, h * 0.052f, Gfx.rgb(255, 225, 150), title, 0);
        g.text(sx, sy + sr * 2.35f, h * 0.028f, Gfx.rgb(200, 205, 210), subtitle, 0);
    }

    /** Wrapper offsetting all primitive drawing by (dx, dy) for camera shake. */
    static class ShiftGfx implements Gfx {
        /**
         * Holds the wrapped surface and the offset; every call is forwarded with dx and dy added
         * to positions, while sizes and radii are unchanged.
         */
        final Gfx g; final float dx, dy;
        ShiftGfx(Gfx g, float dx, float dy) { this.g = g; this.dx = dx; this.dy = dy; }
        /**
         * Width and height are not offset, so scenes compute the layout in unshifted coordinates.
         */
        public int width() { return g.width(); }
        public int height() { return g.height(); }
        public void rect(float x, float y, float w, float h, int c) { g.rect(x + dx, y + dy, w, h, c); }
        public void circle(float x, float y, float r, int c) { g.circle(x + dx, y + dy, r, c); }
        public void line(float x1, float y1, float x2, float y2, float w, int c) {
            g.line(x1 + dx, y1 + dy, x2 + dx, y2 + dy, w, c);
        }
        public void poly(float[] xs, float[] ys, int c) {
            // Offsets are applied to clones, leaving the caller's arrays unchanged. The loop
            // indexes ys by xs's length, so both arrays must have the same length.
            float[] nx = xs.clone(), ny = ys.clone();
            for (int i = 0; i < nx.length; i++) { nx[i] += dx; ny[i] += dy; }
            g.poly(nx, ny, c);
        }
        public void text(float x, float y, float sz, int c, String t, int a) {
            g.text(x + dx, y + dy, sz, c, t, a);
        }
    }
}
