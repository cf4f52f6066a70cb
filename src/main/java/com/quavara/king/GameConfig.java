package com.quavara.king;

import javax.microedition.lcdui.Font;

public interface GameConfig {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font smallFont = font;
	Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * 0 key prompt, 1 game over, 2 and 3 the two options (0 means yes), 4 heat banner, 5 sound
	 * prompt, 8 quit, 9 new game over the save, 10 paused. 6 and 7 are unread.
	 */
	String[] dialogTexts = { "按任意键继续", "游戏结束，再来一次？", "是", "否", "能量不足",
			"开启音乐吗？", "确定", "返回", "确定退出游戏吗？", "覆盖存档重新开始？", "游戏暂停" };

	/**
	 * 0..5 main menu, 7..10 pause menu. 6 is unread.
	 */
	String[] menuItems = { "新游戏", "继续游戏", "设置", "帮助", "关于", "退出", "返回",
			"继续", "设置", "帮助", "返回菜单" };

	/**
	 * 0 help, 1 about, 2 the no-save panel (at least as long as row 1).
	 */
	String[][] helpText = {
			{ "方向键或2468键移动", "5键或确认键攻击", "连续命中打出连招", "1、3、7键发动绝技",
					"绝技要消耗能量", "攻击开始时可抓起物体", "右软键暂停" },
			{ "横版格斗动作游戏", "版本 1.0" },
			{ "没有找到存档", "请先开始新游戏" } };

	/**
	 * Loading tips; the last one is shown after the ending.
	 */
	String[] tipTexts = { "连续攻击可以打出连招", "能量够了就试试绝技", "打碎箱子会掉出道具",
			"举起物体可以砸向敌人", "小心敌人的飞弹", "感谢游玩" };

	/**
	 * One row per stage: triples of player x, storyTexts row, end mode (1 play on, 2 ending, other
	 * values make the visible enemies attack). {0} means none.
	 */
	short[][] storyTriggers = { { 0 }, { 60, 1, 1 }, { 0 }, { 100, 2, 3 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 440, 3, 2 } };

	/**
	 * Dialogue pages, '|' between the lines. Row 0 is the final boss's entrance.
	 */
	String[][] storyTexts = { { "你终于来了。|这里就是终点。", "来吧，一决胜负！" },
			{ "前面的路不好走。", "小心埋伏！" }, { "站住！|想从这里过去？", "先打倒我们再说！" },
			{ "一切都结束了。" } };

	/**
	 * Stage intro lines, the row chosen by flagTable.
	 */
	String[][] stageTexts = { { "第一章", "踏上旅途" }, { "第五关", "守关者在前方" },
			{ "第十二关", "大雨中的街道" }, { "最后一关", "决战时刻" } };

	/**
	 * Per stage: -1 no intro, else the row of stageTexts.
	 */
	byte[] flagTable = { 0, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, 1, 2, -1, -1, -1, -1, -1,
			-1, -1, 1, 3 };

	/**
	 * 0 opening roll, 1 ending roll.
	 */
	String[][] creditTexts = {
			{ "很久以前", "这座城市被黑帮占据", "街头不再安宁", "一位年轻的格斗家", "决定独自挑战",
					"他的旅程就此开始" },
			{ "黑帮首领倒下了", "城市恢复了平静", "格斗家的传说", "流传了下来", "全剧终",
					"感谢游玩" } };

	/**
	 * 0 max hp, 1 max heat, 2..4 heat for the moves of keys 1, 3 and 7, 5 defence.
	 */
	short[] thresholdValues = { 100, 100, 30, 40, 60, 0 };

	/**
	 * 6 per enemy type: hitWidth, hitHeight, spare, blow damage, bullet type (-1 melee), hp.
	 * Type 5 is the final boss, 16 the last stage's boss.
	 */
	short[] enemyData = {
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 6, 4, 30,
			44, 68, 0, 10, -1, 60,
			40, 62, 0, 6, 0, 40,
			40, 65, 0, 8, -1, 40,
			60, 90, 0, 16, -1, 300,
			56, 80, 0, 12, -1, 150,
			56, 80, 0, 14, -1, 200,
			56, 84, 0, 12, 1, 220,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40,
			44, 68, 0, 10, -1, 60,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40,
			60, 88, 0, 14, -1, 250,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40,
			40, 65, 0, 8, -1, 40 };

	/**
	 * Per enemy type: {dx, dy, w, h} of the blow in front of it.
	 */
	short[][] enemyAttackRanges = { { 0, -60, 45, 50 }, { 0, -60, 150, 50 }, { 0, -60, 48, 50 },
			{ 0, -60, 150, 50 }, { 0, -60, 45, 50 }, { 0, -80, 60, 70 }, { 0, -75, 55, 65 },
			{ 0, -75, 55, 65 }, { 0, -75, 55, 65 }, { 0, -60, 45, 50 }, { 0, -60, 45, 50 },
			{ 0, -60, 45, 50 }, { 0, -60, 48, 50 }, { 0, -60, 45, 50 }, { 0, -60, 45, 50 },
			{ 0, -60, 45, 50 }, { 0, -80, 60, 70 }, { 0, -60, 45, 50 }, { 0, -60, 45, 50 },
			{ 0, -60, 45, 50 } };

	/**
	 * 10 per monster or trap type: width, hitHeight, box width, box height, image slot, swing box
	 * width, flying width, swing box height, thrown damage, hint frame.
	 */
	short[] monsterData = {
			30, 40, 30, 40, 1, 50, 40, 50, 20, 1,
			30, 24, 30, 24, 2, 0, 0, 0, 0, -1,
			34, 40, 34, 40, 1, 60, 40, 55, 15, 1,
			30, 30, 30, 30, 0, 30, 30, 30, 10, -1,
			30, 30, 30, 30, 0, 30, 30, 30, 10, -1,
			30, 30, 30, 30, 0, 30, 30, 30, 10, -1,
			30, 20, 30, 20, 2, 0, 0, 0, 0, -1,
			30, 30, 30, 30, 0, 30, 30, 30, 10, -1,
			24, 40, 24, 40, 2, 0, 0, 0, 0, -1,
			30, 30, 30, 30, 2, 0, 0, 0, 0, -1,
			30, 30, 30, 30, 0, 0, 0, 0, 0, -1,
			24, 30, 24, 30, 0, 0, 0, 0, 0, -1,
			28, 36, 28, 36, 0, 0, 0, 0, 0, -1,
			16, 60, 16, 60, 0, 0, 0, 0, 0, -1 };

	/**
	 * 4 per prop type: animation (0 heat, 1 hp, 2 timestamp), value, width, height.
	 */
	short[] propData = {
			0, 20, 20, 20,
			1, 25, 20, 20,
			2, 50, 20, 20,
			0, 20, 20, 20,
			1, 25, 20, 20,
			2, 50, 20, 20,
			0, 20, 20, 20,
			1, 25, 20, 20,
			2, 50, 20, 20,
			0, 20, 20, 20,
			1, 25, 20, 20,
			2, 50, 20, 20 };

	/**
	 * 4 per bullet type: width, height, step, damage.
	 */
	short[] bulletData = {
			140, 40, 0, 10,
			100, 70, 0, 10,
			20, 20, 0, 0,
			45, 95, 0, 12,
			34, 53, 6, 8 };

	/**
	 * Per player animation group (states 3, 4, 5, 6, 11, 12, 13): {damage, stun}.
	 */
	short[][] attackHits = { { 8, 4 }, { 8, 4 }, { 10, 6 }, { 14, 20 }, { 20, 20 }, { 25, 20 },
			{ 35, 20 } };

	/**
	 * Per player animation group: {dx, dy, w, h} of the attack in front.
	 */
	short[][] attackBox = { { 0, -60, 50, 50 }, { 0, -60, 50, 50 }, { 0, -60, 50, 50 },
			{ 0, -65, 60, 60 }, { -20, -70, 90, 70 }, { -30, -75, 110, 75 },
			{ -40, -80, 150, 80 } };

	short[] attackOffsets = { 20, -20 };

	/**
	 * Critical chance in percent: 0 state 3, 1 states 4 and 5, 3 state 6 and 11, 4 state 12, 5
	 * state 13. 2 is unread.
	 */
	short[] critChances = { 10, 10, 0, 15, 20, 25 };

	short[] pairOffsetsA = { 8, -8 };
	short[] pairOffsetsB = { 10, -10 };
}
