/*
 * Builds each resource file the game loads and writes it into one output directory: a text table,
 * numeric tables, a sprite index, per-level maps, level scripts, short MIDI tunes and flat-colour
 * images. main runs the generators in a fixed order, and they all share the static output
 * directory. Binary files are assembled in memory with Bin, a big-endian DataOutputStream, and
 * then written in one call. The sprite generator pairs run-length pixel files from anim with Layer
 * records that place their frames. The level generator pairs a one-entry map archive per level
 * with Stage records collected into a single archive.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game opens, in the formats its readers read: the text table, the
 * tables, the sprite index, the levels and their data, the music, and the art. The art is a blank
 * placeholder: each frame a flat-colour rectangle, one colour per file.
 * Run: java tools/ResourceGen.java src/main/resources
 */
public class ResourceGen {
    /**
     * Output directory, set once in main before any generator runs; write and png resolve every
     * file name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // The first command-line argument names the directory; without one, the default path is
        // relative to the working directory.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // The boolean result is ignored; if the directory cannot be created, the first
        // FileOutputStream fails with an IOException.
        out.mkdirs();
        texts();
        tables();
        art();
        sprites();
        levels();
        // Writes three tunes, m_00 to m_02, whose base notes are 60, 64 and 68.
        for (int i = 0; i < 3; i++) {
            midi("m_0" + i + ".mid", 60 + i * 4);
        }
    }

    // ---------------------------------------------------------------- files

    static void write(String name, byte[] data) throws IOException {
        // Creates or truncates the file and writes the whole array in one call.
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /**
     * In-memory big-endian writer: size() gives the bytes written so far, which callers use as
     * length prefixes, and bytes() returns them as an array.
     */
    static class Bin extends DataOutputStream {
        Bin() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // Here out is DataOutputStream's inherited wrapped stream, which shadows the outer
            // static File field of the same name.
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * Each value is written as its low 16 bits, so -1 becomes 0xFFFF.
         */
        void shorts(int... values) throws IOException {
            for (int v : values) {
                writeShort(v);
            }
        }

        void ints(int... values) throws IOException {
            for (int v : values) {
                writeInt(v);
            }
        }
    }

    // DataReader.openArchive: unsigned short n, n end offsets, bodies
    static byte[] archive(List<byte[]> entries) throws IOException {
        // Layout: entry count, then one running end offset per entry, then all bodies back to
        // back. Two entries of 10 and 4 bytes give count 2, offsets 10 and 14, then 14 body bytes.
        // An entry starts where the previous one ends, or at 0 for the first. The count is a
        // short, so more than 65535 entries would wrap.
        Bin b = new Bin();
        b.writeShort(entries.size());
        int end = 0;
        for (byte[] e : entries) {
            b.writeInt(end += e.length);
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        return b.bytes();
    }

    /**
     * TYPE_INT_RGB has no alpha, so every image is opaque. The name is passed to ImageIO
     * unchanged, with no extension added.
     */
    static void png(String name, int w, int h, int color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, color);
            }
        }
        ImageIO.write(img, "png", new File(out, name));
    }

    // AnimatedSprite.readData: frame sizes, one palette (0 transparent, 1 the colour), run-length frames
    static void anim(String name, int color, int[][] sizes) throws IOException {
        // Each frame is encoded as runs of at most 255 pixels, three bytes per run: 0, the run
        // length, 1. A 20×40 frame has 800 pixels, giving runs of 255, 255, 255 and 35, which is 4
        // runs and 12 bytes.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        int[] frameBytes = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            int left = sizes[i][0] * sizes[i][1];
            while (left > 0) {
                // The run length must fit in one unsigned byte.
                int run = Math.min(255, left);
                pixels.write(0);
                pixels.write(run);
                pixels.write(1);
                // Per-frame byte counts are written after the frame sizes, so the reader can split
                // the pixel stream back into frames.
                frameBytes[i] += 3;
                left -= run;
            }
        }
        Bin b = new Bin();
        // Header fields in the order the reader expects; the int after the zero byte is the total
        // length of the pixel stream that follows the palette.
        b.writeInt(4);
        b.writeByte(0);
        b.writeInt(pixels.size());
        b.writeByte(1);
        b.writeShort(2);
        // Palette entry 0 is all zero and entry 1 is the colour with alpha forced to 0xff.
        b.ints(0, 0xff000000 | color);
        b.write(pixels.toByteArray());
        b.writeShort(sizes.length);
        for (int[] s : sizes) {
            // Width and height are written as single bytes, so sizes above 255 would wrap; the
            // largest size used here is 160.
            b.writeByte(s[0]);
            b.writeByte(s[1]);
        }
        for (int f : frameBytes) {
            b.writeShort(f);
        }
        write(name, b.bytes());
    }

    /**
     * Returns count frame sizes of w×h; each row is its own array, so callers can replace one
     * entry without touching the others.
     */
    static int[][] same(int count, int w, int h) {
        int[][] s = new int[count][];
        for (int i = 0; i < count; i++) {
            s[i] = new int[] {w, h};
        }
        return s;
    }

    /**
     * Writes a format-0 file with one track at 96 ticks per quarter note. The track holds four
     * notes rising two semitones each, and each note is turned off after a delta of 0x60, which is
     * 96 ticks, one quarter. Base note 60 plays 60, 62, 64 and 66. The end-of-track meta event
     * closes the track.
     */
    static void midi(String name, int note) throws IOException {
        Bin track = new Bin();
        for (int i = 0; i < 4; i++) {
            track.write(new byte[] {0, (byte) 0x90, (byte) (note + i * 2), 80});
            track.write(new byte[] {0x60, (byte) 0x80, (byte) (note + i * 2), 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        Bin b = new Bin();
        b.writeBytes("MThd");
        b.writeInt(6);
        // Format 0, one track, division 96.
        b.shorts(0, 1, 96);
        b.writeBytes("MTrk");
        // The chunk length is taken from the finished track buffer before it is copied in.
        b.writeInt(track.size());
        b.write(track.bytes());
        write(name, b.bytes());
    }

    // ---------------------------------------------------------------- text

    static void texts() throws IOException {
        // The reader looks up strings by fixed slot, so each block is copied to a set index. Slots
        // that are never set are still written, as empty entries, to keep the count at 172.
        String[] t = new String[172];
        java.util.Arrays.fill(t, "");
        String[] menu = {"新游戏", "继续", "设置", "更多游戏", "关于", "帮助", "退出"};
        // Seven menu labels go to slots 2 to 8.
        System.arraycopy(menu, 0, t, 2, menu.length);
        t[12] = "空存档";
        t[13] = "该存档已有进度，请选择空存档或按0键删除";
        t[14] = "等级";
        t[15] = "时间";
        t[16] = "金币";
        t[18] = "按0键删除存档";
        t[19] = "确定删除该存档？";
        t[20] = "确定";
        t[21] = "返回";
        t[23] = "菜单";
        t[26] = "返回选关";
        t[27] = "退出游戏";
        t[28] = "继续游戏";
        t[31] = "游戏商城";
        String[] tabs = {"属性", "装备", "物品", "技能", "系统", "生命", "魔力", "经验",
            "攻击", "防御", "力量", "体质", "等级", "爆击", "升级", "确定", "返回", "快捷键", "使用", "加点"};
        // Twenty labels go to slots 33 to 52.
        System.arraycopy(tabs, 0, t, 33, tabs.length);
        t[53] = "确定退出？未存档的进度将会丢失";
        t[55] = "快捷键设置";
        t[56] = "是否存档？左软键确定，右软键返回";
        t[58] = "你被打倒了……|L按任意键返回";
        t[61] = "获得";
        t[63] = "剩余技能点";
        t[64] = "装备升级";
        t[67] = "等级或材料不足，无法升级";
        t[68] = "升级成功！";
        t[70] = "价格";
        t[71] = "金币不足";
        t[72] = "卖出成功";
        t[73] = "购买成功";
        t[74] = "买入";
        t[75] = "卖出";
        t[76] = "按0键跳过";
        String[] levels = {"序章", "第一章 青木林", "第二章 幽风谷", "第三章 白骨岭", "第四章 断魂崖", "第五章 魔王殿"};
        // Six level names go to slots 79 to 84.
        System.arraycopy(levels, 0, t, 79, levels.length);
        String[] equip = {"铁剑", "随身的铁剑，提升攻击力。", "布衣", "粗布缝制的衣服，提升防御力。",
            "护符", "师父所赠的护符，提升攻击与防御。", "战靴", "轻便的战靴，提升防御力。"};
        // Four name and description pairs go to slots 85 to 92.
        System.arraycopy(equip, 0, t, 85, equip.length);
        String[] items = {"止血草/株", "恢复少量生命。", "金创药/瓶", "恢复大量生命。", "还神丹/颗", "恢复少量魔力。",
            "灵芝/株", "恢复大量魔力。", "天香续命露/瓶", "恢复全部生命与魔力。", "大还丹/颗", "恢复生命与魔力。",
            "铁矿石/块", "升级装备的材料。", "兽皮/张", "升级装备的材料。", "狼牙/颗", "升级装备的材料。",
            "鹰羽/根", "升级装备的材料。", "寒玉/块", "升级装备的材料。", "龙鳞/片", "升级装备的材料。",
            "精金/块", "升级装备的材料。"};
        // Thirteen name and description pairs go to slots 93 to 118: item n has its name at 93+2n
        // and its description at 94+2n. Thirteen is also the number of consumable rows written to
        // pit.
        System.arraycopy(items, 0, t, 93, items.length);
        String[] skills = {"剑气", "挥出一道剑气，伤害前方敌人。", "飞龙探云", "化作飞龙冲向前方。",
            "雷咒", "召唤天雷攻击前方。", "万剑诀", "万剑齐发，威力无比。"};
        // Four pairs go to slots 119 to 126, the same count as the four rows in pmag.
        System.arraycopy(skills, 0, t, 119, skills.length);
        String[] tips = {"提示：存档点可以保存进度。", "提示：击败敌人可以获得经验和金币。", "提示：升级后可以在技能页加点。",
            "提示：快捷键可以使用物品和技能。", "提示：商城可以买卖物品。", "提示：装备升级需要材料。",
            "提示：按0键查看小地图。", "提示：首领战中无法离开。", "提示：连续攻击可以打出连击。"};
        // Nine tips go to slots 127 to 135.
        System.arraycopy(tips, 0, t, 127, tips.length);
        // Each entry is a "|"-separated list of @key=value fields, and @id groups the entries.
        String[] tutorial = {
            // group 0: the tutorial stage
            "@id=0|@name=Tip|@arg0=key4/key6|@arg1=99990|@arg2=按|Y4/6键|/或|Y左右键|/行走",
            "@id=0|@name=Tip|@arg0=key0|@arg1=99990|@arg2=按|Y0键|/打开或关闭小地图",
            "@id=0|@name=Tip|@arg0=key5|@arg1=99990|@arg2=按|Y5键|/或|Y确定键|/攻击",
            "@id=0|@name=Tip|@arg0=key2|@arg1=99990|@arg2=按|Y2键|/或|Y上键|/跳跃",
            "@id=0|@name=Dialog|@arg0=0|@arg1=很好！前面有妖物出没，小心前进。",
            // group 1: the first level up, spending a skill point
            "@id=1|@name=Dialog|@arg0=0|@arg1=等级提升了！获得了一个技能点。",
            "@id=1|@name=Tip|@arg0=keyRSoft|@arg1=99990|@arg2=按|Y右软键|/打开菜单",
            "@id=1|@name=Tip|@arg0=key6|@arg1=20|@arg2=按|Y右键|/选择|Y技能|/页",
            "@id=1|@name=Tip|@arg0=key8|@arg1=30|@arg2=按|Y下键|/进入技能页",
            "@id=1|@name=Tip|@arg0=keyLSoft|@arg1=0|@arg2=按|Y左软键|/选择技能",
            "@id=1|@name=Tip|@arg0=key5|@arg1=3000|@arg2=按|Y5键|/加点",
            "@id=1|@name=Tip|@arg0=keyRSoft|@arg1=3000|@arg2=按|Y右软键|/返回",
            // group 2: the first stage
            "@id=2|@name=Tip|@arg0=key*/key#/key1/key3/key7|@arg1=199990|@arg2=按|Y*、#、1、3、7键|/使用快捷键上的物品或技能",
            "@id=2|@name=Dialog|@arg0=1|@arg1=主人，我会一直跟着你的！",
            "@id=2|@name=Tip|@arg0=keyLSoft|@arg1=199990|@arg2=按|Y左软键|/打开暂停菜单",
            "@id=2|@name=Tip|@arg0=keyRSoft|@arg1=199990|@arg2=按|Y右软键|/在|Y装备|/页升级装备",
            "@id=2|@name=Tip|@arg0=key4/key6|@arg1=199990|@arg2=在暂停菜单的|Y游戏商城|/可以买卖物品",
            "@id=2|@name=Tip|@arg0=key5|@arg1=199990|@arg2=在存档点按|Y5键|/可以存档",
            // groups 3 to 6: the later stages
            "@id=3|@name=Tip|@arg0=key5|@arg1=399990|@arg2=连续攻击可以打出|Y连击",
            "@id=3|@name=Dialog|@arg0=0|@arg1=好重的妖气……首领就在前面。",
            "@id=3|@name=Tip|@arg0=key0|@arg1=399990|@arg2=按|Y0键|/在小地图上查看首领",
            "@id=4|@name=Tip|@arg0=key2|@arg1=299990|@arg2=会飞的妖物要|Y跳起来|/攻击",
            "@id=4|@name=Dialog|@arg0=1|@arg1=小心头顶！",
            "@id=5|@name=Tip|@arg0=key5|@arg1=499990|@arg2=这里的妖物更加凶猛了",
            "@id=5|@name=Dialog|@arg0=0|@arg1=一定要找到师父！",
            "@id=6|@name=Tip|@arg0=key5|@arg1=599990|@arg2=魔王就在大殿的尽头",
            "@id=6|@name=Dialog|@arg0=1|@arg1=主人，加油！"};
        // The 27 entries fill slots 141 to 167. More than 28 would run into slot 169, which is
        // assigned afterwards, and more than 31 would throw ArrayIndexOutOfBoundsException.
        System.arraycopy(tutorial, 0, t, 141, tutorial.length);
        t[169] = "很久很久以前，妖魔横行人间。|L少年李逍遥自幼习剑，|L为了寻找失踪的师父，|L踏上了斩妖除魔的旅程……";
        t[170] = "操作说明|L方向键或2/4/6/8：移动、跳跃|L5键或确定键：攻击|L*、#、1、3、7：快捷键|L0键：小地图|L左软键：暂停菜单|L右软键：角色菜单";
        t[171] = "仙剑奇侠传 动作版|L版本 1.0|L|L策划|L程序|L美术|L音乐|L测试|L|L本版本的美术资源为占位图，|L每一帧都是单色矩形。|L|L游戏中按左软键暂停，|L按右软键打开角色菜单，|L在存档点按5键存档。|L|L感谢游玩！";
        Bin b = new Bin();
        // Layout: string count, byte length of the string block, then the block itself; the second
        // block repeats the same shape.
        b.writeShort(t.length);
        // The strings are written to a separate buffer so that the block's byte length is known
        // before the block is copied in. Each writeUTF string carries a 2-byte length and uses
        // modified UTF-8; a string longer than 65535 encoded bytes throws UTFDataFormatException.
        Bin body = new Bin();
        for (String s : t) {
            body.writeUTF(s);
        }
        b.writeInt(body.size());
        b.write(body.bytes());
        String[] messages = {"载入中", "储存中"};
        body = new Bin();
        for (String s : messages) {
            body.writeUTF(s);
        }
        b.writeShort(messages.length);
        b.writeInt(body.size());
        b.write(body.bytes());
        write("s.bin", b.bytes());
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        // plv: 6 ints a level: experience to reach it, max hit points, max stamina, attack, defense, speed
        Bin b = new Bin();
        // The leading 6 is the row width. Rows cover levels 1 to 61, and experience grows as
        // 20·(lv−1)²: level 2 needs 20, level 3 needs 80 and level 61 needs 72000.
        b.writeInt(6);
        for (int lv = 1; lv <= 61; lv++) {
            int exp = lv == 1 ? 0 : 20 * (lv - 1) * (lv - 1);
            b.ints(exp, 100 + lv * 20, 50 + lv * 10, 10 + lv * 3, 2 + lv * 2, 4);
        }
        write("plv", b.bytes());
        // pmag: stamina cost, damage, unused, cooldown seconds
        b = new Bin();
        // Four rows of four values; the leading int is the total count, 16.
        int[] magic = {10, 12, 0, 2, 15, 18, 0, 3, 20, 25, 0, 4, 30, 40, 0, 6};
        b.writeInt(magic.length);
        b.ints(magic);
        write("pmag", b.bytes());
        // pit: table 0 equipment (attack, defense, unused) per piece and level, table 1 consumables
        b = new Bin();
        // Each table starts with its column and row counts: table 0 has 3 columns and 40 rows,
        // four pieces by ten levels, with the row index at piece·10 + (lv−1).
        b.ints(0, 2);
        b.ints(3, 40);
        for (int piece = 0; piece < 4; piece++) {
            for (int lv = 1; lv <= 10; lv++) {
                // Piece 0 gains 4 attack per level, pieces 1 and 3 gain 3 defense per level, and
                // piece 2 gains 2 of each; for example, piece 2 at level 5 gives 10 and 10.
                int attack = piece == 0 ? lv * 4 : piece == 2 ? lv * 2 : 0;
                int defense = piece == 1 || piece == 3 ? lv * 3 : piece == 2 ? lv * 2 : 0;
                b.ints(attack, defense, 0);
            }
        }
        int[][] items = {{30, 0, 20}, {100, 0, 60}, {0, 20, 30}, {0, 60, 80}, {999, 999, 300}, {80, 40, 150},
            {0, 0, 10}, {0, 0, 12}, {0, 0, 16}, {0, 0, 20}, {0, 0, 40}, {0, 0, 60}, {0, 0, 100}};
        // Table 1 has 3 columns and 13 rows.
        b.ints(3, items.length);
        for (int[] row : items) {
            b.ints(row);
        }
        write("pit", b.bytes());
        // penemy: kinds 1-9: hit points, attack, defense, experience, coins, speed
        b = new Bin();
        int[][] enemies = {{40, 14, 2, 20, 10, 1}, {60, 18, 4, 30, 15, 1}, {80, 24, 5, 45, 20, 3},
            {60, 22, 3, 40, 18, 2}, {120, 30, 8, 70, 30, 1}, {70, 28, 4, 55, 25, 2},
            {400, 35, 10, 300, 200, 1}, {600, 45, 14, 500, 300, 2}, {900, 60, 18, 900, 500, 2}};
        // Six columns and nine rows; row i holds enemy kind i+1, so rows 7 to 9 are the three
        // bosses.
        b.ints(0, 6, enemies.length);
        for (int[] row : enemies) {
            b.ints(row);
        }
        write("penemy", b.bytes());
        // pelvup: per equipment level: k pairs, then player level and k (item id, count) pairs
        b = new Bin();
        // Ten rows, one per equipment level. Each row has 2 pairs, the required player level lv·2,
        // and then item 106+(lv−1)%7 times lv and item 106+lv%7 times (lv+1)/2. Level 7 gives
        // player level 14, item 112 times 7 and item 106 times 4; the item ids stay within 106 to
        // 112.
        b.ints(0, 10);
        for (int lv = 1; lv <= 10; lv++) {
            b.ints(2, lv * 2, 106 + (lv - 1) % 7, lv, 106 + lv % 7, (lv + 1) / 2);
        }
        write("pelvup", b.bytes());
    }

    // ---------------------------------------------------------------- art

    static void art() throws IOException {
        // Every image is a single colour; the four logos step by 0x101010 per index.
        png("logo_bg1.png", 200, 80, 0x203040);
        png("logo_bg2.png", 240, 120, 0x203040);
        for (int i = 0; i < 4; i++) {
            png("logo" + i + ".png", 40, 40, 0x405060 + i * 0x101010);
        }
        png("title", 320, 170, 0x304870);
        png("clipLine.png", 240, 2, 0xc0c0c0);
        png("yes.png", 40, 20, 0x30a030);
        png("yes2.png", 40, 20, 0x50c050);
        png("no.png", 40, 20, 0xa03030);
        png("ok.png", 40, 20, 0x3060a0);
        png("exit.png", 40, 20, 0x606060);
        png("logoDY.png", 40, 40, 0x806040);
        png("logoWT.png", 40, 40, 0x408060);
        png("cm.png", 40, 40, 0x604080);
        png("MGame.png", 40, 40, 0x806080);
        png("load", 195, 138, 0x305080);
        png("menu", 320, 240, 0x182838);
        png("film", 320, 24, 0x101010);
        png("stage01_bg", 160, 240, 0x2a4a2a);
        png("stage02_bg", 160, 240, 0x2a3a4a);
        png("stage04_bg", 320, 240, 0x3a2a2a);
        for (int i = 0; i < 6; i++) {
            // smp00 to smp05 each get 0x080808 brighter.
            png("smp0" + i, 138, 56, 0x305030 + i * 0x080808);
        }
    }

    // ---------------------------------------------------------------- sprites

    /** One TileLayer record of /a.bin and the frames it draws. */
    static class Layer {
        /**
         * Number of source sheets the frames come from; above 1, each frame record carries a
         * source byte.
         */
        int layers = 1;
        List<int[]> frames = new ArrayList<>();   // layer, x, y, w, h
        List<int[][]> cells = new ArrayList<>();  // spans {frame, dx, dy}, then body and attack box
        List<int[]> groups = new ArrayList<>();   // cell, duration pairs

        /**
         * Returns the new frame's index, which cell spans refer to.
         */
        int frame(int layer, int x, int y, int w, int h) {
            frames.add(new int[] {layer, x, y, w, h});
            return frames.size() - 1;
        }

        /**
         * Stores the spans followed by the body box and the attack box in one array, so the last
         * two slots are always the boxes (either may be null) and the span count is the length
         * minus 2.
         */
        int cell(int[] body, int[] attack, int[]... spans) {
            int[][] c = new int[spans.length + 2][];
            System.arraycopy(spans, 0, c, 0, spans.length);
            c[spans.length] = body;
            c[spans.length + 1] = attack;
            cells.add(c);
            return cells.size() - 1;
        }

        /**
         * Pairs of cell index and duration, stored as given.
         */
        void group(int... pairs) {
            groups.add(pairs);
        }

        byte[] bytes() throws IOException {
            Bin b = new Bin();
            // Header, frame rectangles, then cells with their spans and boxes, then groups, then a
            // zero-filled trailer.
            b.writeByte(layers);
            b.writeInt(0);
            b.writeShort(0);
            b.writeShort(frames.size());
            for (int[] f : frames) {
                // Layers with a single source omit the source byte.
                if (layers > 1) {
                    b.writeByte(f[0]);
                }
                b.shorts(f[1], f[2], f[3], f[4]);
            }
            // The total span count over all cells is written after the cell count.
            int spans = 0;
            for (int[][] c : cells) {
                spans += c.length - 2;
            }
            b.writeShort(cells.size());
            b.writeShort(spans);
            for (int[][] c : cells) {
                int[] body = c[c.length - 2];
                int[] attack = c[c.length - 1];
                // Flag byte: 0x80 means a body box follows the spans and 0x40 means an attack box
                // follows; a box is written only when its bit is set.
                b.writeByte((body != null ? 0x80 : 0) | (attack != null ? 0x40 : 0));
                b.writeByte(c.length - 2);
                for (int i = 0; i < c.length - 2; i++) {
                    // The frame index is split into a low byte and the next 5 bits, so indices
                    // reach 8191; frame 300 is written as 0x2C, 0x01.
                    b.writeByte(c[i][0] & 0xff);
                    b.writeByte(c[i][0] >> 8 & 0x1f);
                    b.shorts(c[i][1], c[i][2]);
                }
                if (body != null) {
                    b.shorts(body);
                }
                if (attack != null) {
                    b.shorts(attack);
                }
            }
            b.writeShort(groups.size());
            for (int[] g : groups) {
                // Pair count, then every value as one byte, so cell indices and durations must
                // stay at or below 255; a zero byte ends each group.
                b.writeByte(g.length / 2);
                for (int v : g) {
                    b.writeByte(v);
                }
                b.writeByte(0);
            }
            b.writeByte(0);
            b.ints(0, 0, 0, 0);
            return b.bytes();
        }
    }

    /**
     * A w×h box centred on x with its bottom edge on the origin; 20×40 gives {-10, -40, 10, 0}.
     * Odd widths truncate toward zero, so 21 gives -10 and 10.
     */
    static int[] box(int w, int h) {
        return new int[] {-w / 2, -h, w / 2, 0};
    }

    // An actor: frames idle, walk, wind-up, strike, hurt, down; actions idle, walk, attack, hurt, jump, die
    static Layer actor(String file, int color, int w, int h, int reach, int layer, int x0) throws IOException {
        // Frames in order: idle, walk (2 shorter), wind-up (4 wider), strike (widened by reach on
        // each side), hurt (4 shorter) and down (lying flat as h by w/2). A 20×40 actor with reach
        // 22 gets a 64×40 strike frame and a 40×10 down frame.
        int[][] sizes = {{w, h}, {w, h - 2}, {w + 4, h}, {w + 2 * reach, h}, {w, h - 4}, {h, w / 2}};
        // A null file writes no pixel file; the frames then point into a PNG sheet made by the
        // caller.
        if (file != null) {
            anim(file, color, sizes);
        }
        Layer l = new Layer();
        // Frames sit side by side from x0, each starting where the last ended; the hero's widths
        // 20, 20, 24, 64, 20 and 40 sum to the 188-pixel width of its sheet.
        int x = x0;
        for (int[] s : sizes) {
            l.frame(layer, x, 0, s[0], s[1]);
            x += s[0];
        }
        for (int i = 0; i < sizes.length; i++) {
            // Only the strike cell gets an attack box, reaching reach beyond half the body width.
            // Every cell centres its frame over the origin with the frame's bottom on it.
            int[] attack = i == 3 ? new int[] {0, -h, w / 2 + reach, 0} : null;
            l.cell(box(w, h), attack, new int[] {i, -sizes[i][0] / 2, -sizes[i][1]});
        }
        // One group per action, in the order given above. The attack group shows wind-up for 2,
        // strike for 3, then idle for 2.
        l.group(0, 6, 0, 6);
        l.group(0, 3, 1, 3);
        l.group(2, 2, 3, 3, 0, 2);
        l.group(4, 4);
        l.group(1, 4);
        l.group(5, 3, 5, 3, 5, 3, 5, 3);
        return l;
    }

    static void sprites() throws IOException {
        // Every layer gets the low six bits, 0x3f, unless overridden; layers 1 to 9 get narrower
        // sets below.
        long all = 0x3f;
        long[] masks = new long[23];
        java.util.Arrays.fill(masks, all);
        masks[1] = 0b100011;
        masks[2] = 0b010010;
        masks[3] = 0b001010;
        masks[4] = 0b100100;
        masks[5] = 0b001100;
        masks[6] = 0b010100;
        masks[7] = 0b001000;
        masks[8] = 0b010000;
        masks[9] = 0b100000;
        Layer[] layers = new Layer[23];

        // 0 hero: frames in the PNG sheets hero, skill and skill2
        Layer hero = actor(null, 0, 20, 40, 22, 0, 0);
        // The two extra frames come from sources 1 and 2, the skill and skill2 sheets, and become
        // frames 6 and 7.
        hero.layers = 3;
        int slash = hero.frame(1, 0, 0, 30, 30);
        int fall = hero.frame(2, 0, 0, 40, 10);
        // The strike cell now draws the 64-wide strike frame centred at -32, plus the slash
        // overlay, with a forward attack box 32 wide.
        hero.cells.set(3, new int[][] {{3, -32, -40}, {slash, 8, -36}, box(20, 40), {0, -40, 32, 0}});
        // The down cell adds the fall overlay and has no attack box.
        hero.cells.set(5, new int[][] {{5, -20, -10}, {fall, -20, -10}, box(20, 40), null});
        layers[0] = hero;
        // Sheet width 188 matches the frame widths laid out by actor.
        png("hero", 20 + 20 + 24 + 64 + 20 + 40, 40, 0x3070e0);
        png("skill", 30, 30, 0xe0e0ff);
        png("skill2", 40, 10, 0x6060a0);

        String[] enemy = {"enemy01", "enemy02", "wolf", "eaglet", "skeleton", "bat", "boss01", "boss02"};
        // Each row holds colour, width, height and reach; enemy i becomes layer i+1.
        int[][] look = {{0x50a050, 20, 32, 14}, {0x60c060, 22, 36, 16}, {0x909090, 34, 24, 16}, {0xc08040, 26, 20, 12},
            {0xd0d0c0, 22, 42, 18}, {0x604070, 24, 16, 10}, {0xa02020, 44, 64, 30}, {0x802080, 48, 70, 34}};
        for (int i = 0; i < enemy.length; i++) {
            layers[i + 1] = actor(enemy[i], look[i][0], look[i][1], look[i][2], look[i][3], 0, 0);
        }
        // 9 boss03 with its skill, effect and vanishing layers
        Layer boss3 = actor("boss03", 0x202080, 50, 76, 36, 0, 0);
        // Four sources; the three extra frames become frames 6 to 8.
        boss3.layers = 4;
        int shot = boss3.frame(1, 0, 0, 24, 24);
        int glow = boss3.frame(2, 0, 0, 60, 20);
        int gone = boss3.frame(3, 0, 0, 50, 50);
        anim("boss03skill", 0x4040ff, new int[][] {{24, 24}});
        anim("boss03eff", 0x8080ff, new int[][] {{60, 20}});
        anim("disappear", 0xc0c0ff, new int[][] {{50, 50}});
        // The wind-up cell adds the projectile frame at -100, 24 above the top of the 76-tall
        // body.
        boss3.cells.set(2, new int[][] {{2, -27, -76}, {shot, -12, -100}, box(50, 76), null});
        // The strike frame is 50+72 = 122 wide, so -61 centres it; the attack box reaches 61, that
        // is 25 plus the reach of 36.
        boss3.cells.set(3, new int[][] {{3, -61, -76}, {glow, -30, -20}, box(50, 76), {0, -76, 61, 0}});
        // The die cell draws only the vanishing frame, as a single span.
        boss3.cells.set(5, new int[][] {{gone, -25, -50}, box(50, 76), null});
        layers[9] = boss3;

        layers[10] = simple("pet", 0xf0c040, 16, 16, 2);
        // 11 magic: magic01 for skills 0 and 1, magic02 for skills 2 and 3
        anim("magic01", 0x80ffff, new int[][] {{24, 16}, {28, 20}});
        // Rows of mf hold source, width and height: frames 0 and 1 come from magic01, frames 2 and
        // 3 from magic02.
        anim("magic02", 0xffff80, new int[][] {{32, 24}, {40, 40}});
        Layer magic = new Layer();
        magic.layers = 2;
        int[][] mf = {{0, 24, 16}, {0, 28, 20}, {1, 32, 24}, {1, 40, 40}};
        for (int[] f : mf) {
            int id = magic.frame(f[0], 0, 0, f[1], f[2]);
            // Each span is drawn 10 higher than the ground anchor.
            magic.cell(box(f[1], f[2]), null, new int[] {id, -f[1] / 2, -f[2] - 10});
        }
        // Skill s loops its own cell 12 times for 2 each, 24 duration units in total.
        for (int s = 0; s < 4; s++) {
            int[] g = new int[24];
            for (int i = 0; i < 12; i++) {
                g[i * 2] = s;
                g[i * 2 + 1] = 2;
            }
            magic.group(g);
        }
        // c[1] is the body box because each magic cell has exactly one span; raising it by 10
        // matches the raised span, so 24×16 goes from {-12, -16, 12, 0} to {-12, -26, 12, -10}.
        for (int[][] c : magic.cells) {
            int[] b = c[1];
            b[1] -= 10;
            b[3] -= 10;
        }
        layers[11] = magic;
        layers[12] = simple("boss01skill", 0xff6020, 14, 14, 1);
        layers[13] = simple("stage_object", 0x40c0c0, 24, 32, 2);
        layers[14] = simple("stage_object2", 0x8c6a40, 28, 40, 1);

        // 15 widget: HUD, bars, menu plates, frames and marks
        int[][] widget = same(55, 12, 12);
        // Fifty-five frames default to 12×12; listed indices get their own sizes.
        widget[0] = new int[] {150, 50};
        widget[1] = new int[] {80, 5};
        widget[2] = new int[] {80, 5};
        widget[3] = new int[] {90, 4};
        widget[4] = new int[] {30, 22};
        widget[5] = new int[] {120, 24};
        widget[6] = new int[] {160, 30};
        widget[7] = new int[] {30, 22};
        widget[8] = new int[] {30, 22};
        for (int i = 11; i <= 16; i++) {
            widget[i] = new int[] {8, 8};
        }
        widget[21] = new int[] {10, 10};
        widget[22] = new int[] {10, 10};
        widget[23] = new int[] {10, 4};
        widget[24] = new int[] {4, 10};
        widget[31] = new int[] {102, 8};
        widget[32] = new int[] {102, 8};
        for (int i = 33; i <= 35; i++) {
            widget[i] = new int[] {100, 6};
        }
        widget[36] = new int[] {23, 23};
        widget[37] = new int[] {8, 6};
        widget[38] = new int[] {6, 9};
        widget[39] = new int[] {60, 16};
        widget[44] = new int[] {62, 6};
        widget[45] = new int[] {60, 4};
        widget[49] = new int[] {8, 8};
        widget[50] = new int[] {8, 8};
        widget[51] = new int[] {4, 8};
        widget[52] = new int[] {6, 12};
        widget[53] = new int[] {6, 6};
        anim("widget", 0x4a6a8a, widget);
        // Frame rectangles are all zero; the sizes live in the widget pixel file. Cell 1 draws
        // frame 6 twice, 160 apart.
        Layer w = packed(widget.length);
        w.cell(null, null, new int[] {0, 0, 0});
        w.cell(null, null, new int[] {6, 0, -30}, new int[] {6, 160, -30});
        w.cell(null, null, new int[] {7, 0, 0});
        w.cell(null, null, new int[] {8, 0, 0});
        w.cell(null, null, new int[] {4, 0, 0});
        w.cell(null, null, new int[] {5, -60, -12});
        layers[15] = w;
        layers[16] = packed(1);
        // One 8×240 frame with a matching body box and a single one-step group.
        layers[16].cell(box(8, 240), null, new int[] {0, 0, 0});
        layers[16].group(0, 1);
        // Layer 17 has no frames, cells or groups.
        layers[17] = packed(0);
        anim("effect", 0xff80c0, new int[][] {{10, 10}, {16, 16}});
        Layer effect = packed(2);
        effect.cell(box(10, 10), null, new int[] {0, -5, -10});
        effect.cell(box(16, 16), null, new int[] {1, -8, -13});
        effect.group(0, 3);
        effect.group(1, 2, 1, 2);
        layers[18] = effect;
        anim("item", 0xc0a060, same(22, 21, 21));
        layers[19] = packed(22);
        anim("font_menu", 0xe0d0a0, same(20, 16, 16));
        layers[20] = packed(20);
        // 21 font_text glyphs and 22 effAlpha: rectangles in their PNG sheets
        Layer glyphs = new Layer();
        // Ninety-four 12×12 glyphs in a 16-column grid, six rows deep, matching the 192×72 sheet;
        // glyph 17 sits at x 12, y 12.
        for (int i = 0; i < 94; i++) {
            glyphs.frame(0, i % 16 * 12, i / 16 * 12, 12, 12);
        }
        layers[21] = glyphs;
        png("font_text", 192, 72, 0xe0d8b0);
        Layer alpha = new Layer();
        alpha.frame(0, 0, 0, 320, 240);
        // Forty-eight identical cells, each drawing the full-screen frame.
        for (int i = 0; i < 48; i++) {
            alpha.cell(null, null, new int[] {0, 0, 0});
        }
        layers[22] = alpha;
        png("effAlpha", 320, 240, 0xffffff);

        // These pixel files are written without a layer in a.bin.
        anim("number", 0xf0f0f0, same(65, 7, 10));
        anim("head", 0xb08060, same(16, 40, 40));
        for (int lv = 1; lv <= 5; lv++) {
            // Each of levels 1 to 5 gets two tile files, tlNN_1 and tlNN_2.
            anim("tl0" + lv + "_1", 0x504030 + lv * 0x0a0a0a, same(4, 16, 16));
            anim("tl0" + lv + "_2", 0x30a030 + lv * 0x0a0000, same(4, 16, 16));
        }

        Bin b = new Bin();
        // Layout: layer count, a zero byte and a 64-bit mask per layer, then each layer's bytes
        // behind a short length. All 23 slots must be filled first, or l.bytes() throws
        // NullPointerException.
        b.writeShort(layers.length);
        for (int i = 0; i < layers.length; i++) {
            b.writeByte(0);
            b.writeLong(masks[i]);
        }
        for (Layer l : layers) {
            byte[] data = l.bytes();
            b.writeShort(data.length);
            b.write(data);
        }
        write("a.bin", b.bytes());
    }

    static Layer packed(int frames) {
        // Zero-sized frames only index into a pixel file, which holds the real sizes.
        Layer l = new Layer();
        for (int i = 0; i < frames; i++) {
            l.frame(0, 0, 0, 0, 0);
        }
        return l;
    }

    // A sprite of a few frames, one cell each, its only action running through them
    static Layer simple(String file, int color, int w, int h, int frames) throws IOException {
        // Each frame is centred over the origin; the single group shows each frame for 4 in turn.
        anim(file, color, same(frames, w, h));
        Layer l = packed(frames);
        int[] group = new int[frames * 2];
        for (int i = 0; i < frames; i++) {
            l.cell(box(w, h), null, new int[] {i, -w / 2, -h});
            group[i * 2] = i;
            group[i * 2 + 1] = 4;
        }
        l.group(group);
        return l;
    }

    // ---------------------------------------------------------------- levels

    static void levels() throws IOException {
        // Level 0 is 120 columns wide and the rest are 375. Each map goes to p<level>.bin as a
        // one-entry archive, and the stage records go to c.bin in level order.
        List<byte[]> data = new ArrayList<>();
        for (int level = 0; level < 6; level++) {
            int width = level == 0 ? 120 : 375;
            List<byte[]> maps = new ArrayList<>();
            maps.add(map(level, width));
            write("p" + level + ".bin", archive(maps));
            Stage s = new Stage();
            // Every stage starts with actors 0 and 1, the indices the dialog entries name with 0
            // and 1.
            s.actor(0, 0x10, 80, 208, -1, -1, -1);
            s.actor(10, 0x10, 60, 180, -1, -1, -1);
            stage(level, s);
            data.add(s.bytes());
        }
        write("c.bin", archive(data));
    }

    // Layer 0 ground and platforms, layer 1 grass, layer 2 collision (0 free)
    static byte[] map(int level, int width) throws IOException {
        // Three layers of width×15 tiles, indexed y·width + x; collision starts at 0.
        byte[][] layer = new byte[3][width * 15];
        java.util.Arrays.fill(layer[0], (byte) 127);
        java.util.Arrays.fill(layer[1], (byte) 127);
        for (int x = 0; x < width; x++) {
            // Rows 13 and 14 are ground and solid in every column.
            for (int y = 13; y < 15; y++) {
                layer[0][y * width + x] = 0;
                layer[2][y * width + x] = 1;
            }
            if (x % 7 == 3) {
                // A grass tile on row 12 every seventh column, starting at column 3.
                layer[1][12 * width + x] = 2;
            }
            // Features repeat every 75 columns but are skipped in columns 0 to 8: a platform on
            // row 9 at local 20 to 25 and a two-wide block on rows 11 and 12 at local 45 and 46.
            // Column 95 has local 20, so it holds a platform.
            int local = x % 75;
            if (x > 8 && local >= 20 && local < 26) {
                layer[0][9 * width + x] = 1;
                layer[2][9 * width + x] = 1;
            }
            if (x > 8 && (local == 45 || local == 46)) {
                for (int y = 11; y < 13; y++) {
                    layer[0][y * width + x] = 3;
                    layer[2][y * width + x] = 1;
                }
            }
        }
        Bin b = new Bin();
        // Layer count, then per layer its width, height, a zero short and the raw tile bytes.
        b.writeByte(3);
        for (byte[] tiles : layer) {
            b.shorts(width, 15);
            b.writeShort(0);
            b.write(tiles);
        }
        return b.bytes();
    }

    /** One level's entry of /c.bin: actors, cinematics, scripts. */
    static class Stage {
        /**
         * Serialized records in the order they were added; an actor's index is its position, and
         * scripts and cinematics refer to it.
         */
        List<byte[]> actors = new ArrayList<>();
        List<byte[]> cinematics = new ArrayList<>();
        List<byte[]> scripts = new ArrayList<>();

        // data: actor that takes over, cinematic, 0, defeat bit
        int actor(int kind, int flags, int x, int y, int next, int cinematic, int bit) throws IOException {
            Bin b = new Bin();
            b.shorts(18 + 8, kind);
            b.writeInt(flags);
            // Position, a zero, then a box running from 40 left to 40 right of x and from 120
            // above to 8 below y.
            b.shorts(x, y, 0, x - 40, y - 120, x + 40, y + 8);
            b.shorts(4, next, cinematic, 0, bit);
            actors.add(b.bytes());
            return actors.size() - 1;
        }

        void cinematic(int frames, int[][] routes) throws IOException {
            // Each route writes r[6] records, with x starting at r[3] and stepping by r[4]; route
            // {0, 1, 0, 5200, 4, 208, 20} moves from x 5200 to 5276.
            Bin b = new Bin();
            b.writeShort(frames);
            b.writeByte(routes.length);
            for (int[] r : routes) {
                // actor, action, facing, x from, x step, y, records
                b.writeShort(r[0]);
                b.writeByte(r[6]);
                for (int i = 0; i < r[6]; i++) {
                    // Each record repeats the route's action and facing, followed by a zero.
                    b.write(new byte[] {(byte) r[1], (byte) r[2], 0});
                    b.shorts(r[3] + i * r[4], r[5]);
                    b.writeByte(0);
                }
            }
            cinematics.add(b.bytes());
        }

        void script(int left, int right, int[] talk, String condition, boolean repeat, String... labels) throws IOException {
            // Five zero bytes, a trigger rectangle spanning left to right and 0 to 240, the
            // talk-actor list, then flag bytes, the optional condition and the labels.
            Bin b = new Bin();
            b.write(new byte[5]);
            b.shorts(left, 0, right, 240);
            b.writeByte(talk.length);
            b.shorts(talk);
            b.writeByte(1);
            // These two bytes are complements: 1 and 0 with no condition, 0 and 1 with one.
            b.writeByte(condition == null ? 1 : 0);
            b.writeByte(repeat ? 1 : 0);
            b.writeByte(condition == null ? 0 : 1);
            if (condition != null) {
                utf(b, condition);
            }
            b.writeByte(labels.length);
            for (String l : labels) {
                utf(b, l);
            }
            scripts.add(b.bytes());
        }

        static void utf(Bin b, String s) throws IOException {
            // Plain UTF-8 with a short byte length, unlike writeUTF's modified UTF-8.
            byte[] u = s.getBytes("UTF-8");
            b.writeShort(u.length);
            b.write(u);
        }

        byte[] bytes() throws IOException {
            Bin b = new Bin();
            // Actors get a short count, while cinematics and scripts get a byte count, so more
            // than 255 of either would wrap.
            b.writeShort(actors.size());
            for (byte[] a : actors) {
                b.write(a);
            }
            b.writeByte(cinematics.size());
            for (byte[] c : cinematics) {
                b.write(c);
            }
            b.writeByte(scripts.size());
            for (byte[] s : scripts) {
                b.write(s);
            }
            return b.bytes();
        }
    }

    static String dialog(int actor, String text) {
        // Dialog entry whose arg0 is an actor index.
        return "@id=3|@name=Dialog|@arg0=" + actor + "|@arg1=" + text;
    }

    static String op(int id, String name, int... args) {
        // Numbers the arguments from arg0 in the order they are given.
        StringBuilder s = new StringBuilder("@id=" + id + "|@name=" + name);
        for (int i = 0; i < args.length; i++) {
            s.append("|@arg").append(i).append('=').append(args[i]);
        }
        return s.toString();
    }

    static String edges(String sides) {
        return "@id=14|@name=Edge|@arg0=" + sides;
    }

    // Enemies along the way (flag 8: activated in view), a save point, a talker, and the ending script
    static void stage(int level, Stage s) throws IOException {
        // Enemy kinds per level are used in rotation. Enemy i stands at x 700+700i and uses bit i,
        // and kinds 4 and 6 stand higher, at y 150. Level 0 has one enemy; the others have seven,
        // from 700 to 4900.
        int[][] kinds = {{1}, {1, 2, 3}, {4, 6, 5}, {3, 5}, {2, 6}, {1, 4}};
        // 1920 and 6000 equal the map widths 120 and 375 times 16.
        int end = level == 0 ? 1920 : 6000;
        int count = level == 0 ? 1 : 7;
        for (int i = 0; i < count; i++) {
            int kind = kinds[level][i % kinds[level].length];
            s.actor(kind, 8, 700 + i * 700, kind == 4 || kind == 6 ? 150 : 208, -1, -1, i);
        }
        if (level > 0) {
            s.actor(13, 8, 400, 208, -1, -1, -1);
        }
        int talkX = level == 0 ? 1500 : 2000;
        int talker = s.actor(14, 8, talkX, 208, -1, -1, -1);
        if (level == 0) {
            // The guard has flags 0 rather than 8 and is brought in by the second script.
            int guard = s.actor(1, 0, 1200, 208, -1, -1, 8);
            // An opening script, an ambush at 1000 to 1100 that locks the edges and spawns the
            // guard, and a release at 900 to 1400 conditioned on the guard that unlocks the edges
            // and gives items.
            s.script(0, 320, new int[0], null, false, dialog(0, "师父失踪已经三天了，我得去找他。"),
                    op(16, "Tutorial", 0), "@id=15|@name=Wait", op(6, "Item", 100, 3));
            s.script(1000, 1100, new int[0], null, false, edges("left|right"), op(10, "Spawn", guard, 0, 1),
                    dialog(1, "小心，妖怪来了！"));
            s.script(900, 1400, new int[0], "@id=2|@arg0=" + guard + "|@arg1=4", false,
                    "@id=15|@name=Wait", edges("-left|-right"),
                    op(6, "Item", 106, 2));
        } else if (level == 1) {
            int walker = s.actor(3, 0, 200, 208, -1, -1, 8);
            // The rock's index is passed negated to Remove.
            int rock = s.actor(14, 8 | 0x80, 2960, 208, -1, -1, -1);
            s.script(0, 320, new int[0], null, false, op(10, "Spawn", walker, 0, 1),
                    op(9, "Action", walker, 1), op(0, "Move", walker, 320, 208, 0, 1), op(8, "Scroll", 0, 8),
                    op(6, "Item", 101, 2), op(16, "Tutorial", 2));
            s.script(2800, 2900, new int[0], null, false, op(10, "Shake", -2, 20, 0), op(13, "Remove", -rock),
                    dialog(0, "山石被震碎了！"));
        } else {
            // Slots 0 and 1 are never read, because levels 0 and 1 have their own branches; levels
            // 2 to 5 get groups 4, 3, 5 and 6.
            s.script(0, 320, new int[0], null, false, op(16, "Tutorial", new int[] {0, 0, 4, 3, 5, 6}[level]));
        }
        if (level >= 3) {
            // Levels 3, 4 and 5 give boss kinds 7, 8 and 9, the three boss rows of penemy.
            int kind = level + 4;
            int chest = s.actor(14, 0, 5300, 208, -1, -1, -1);
            // Only the level-3 boss links to the chest and to cinematic 0, which is the one added
            // next as the stage's first.
            int boss = s.actor(kind, 8, 5340, 208, level == 3 ? chest : -1, level == 3 ? 0 : -1, 9);
            if (level == 3) {
                // The boss holds one record at 5340; actor 0 walks 20 records from 5200 in steps
                // of 4.
                s.cinematic(30, new int[][] {{boss, 3, 1, 5340, 0, 208, 1}, {0, 1, 0, 5200, 4, 208, 20}});
            }
            s.script(4800, 6000, new int[0], "@id=2|@arg0=" + boss + "|@arg1=1", false,
                    dialog(boss, "何方小辈，竟敢闯入此地！"));
            // Locks the edges once the player nears the boss; the next script unlocks them on the
            // boss condition.
            s.script(5150, 5250, new int[0], null, false, edges("left|right"));
            s.script(5000, 5700, new int[0], "@id=2|@arg0=" + boss + "|@arg1=4", false, edges("-left|-right"));
        }
        // Triggers within 100 of the talker.
        s.script(talkX - 100, talkX + 100, new int[] {talker}, null, false, dialog(1, "前面的路要小心。"), op(6, "Item", 102, 1));
        // the gate at the end: fire beside it clears the stage
        int gate = s.actor(14, 8, end - 40, 208, -1, -1, -1);
        // A repeating script near the gate at end−40. Clear gets the next level, so level 2 gives
        // 3, while level 5 stays at 5.
        s.script(end - 200, end, new int[] {gate}, null, true, op(4, "Clear", level == 5 ? 5 : level + 1));
    }
}
