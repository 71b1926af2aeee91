/**
 * Constant lookup tables shared by implementing classes: sub-stage counts, bit offsets, edge
 * coordinates and spawn x positions per stage, plus shop and item data.
 */
public interface Tables {
	static short[] itemIconBases = {
		5, 9
	}; 
	
	static byte[] subStageCounts = { 0, 5, 5, 5, 5, 5 };
	/**
	 * Each entry is the sum of the subStageCounts entries before it, e.g. index 3 is 0+5+5=10.
	 */
	static byte[] firstSubStageBits = { 0, 0, 5, 10, 15, 20 };
	static int[][] subStageEdges = { { 0, 1920 }, { 0, 1200, 2400, 3600, 4800, 6000 },
			{ 0, 1200, 2400, 3600, 4800, 6000 },
			{ 0, 1200, 2400, 3600, 4800, 6000 },
			{ 0, 1200, 2400, 3600, 4800, 6000 },
			{ 0, 1200, 2400, 3600, 4800, 6000 } };
	/**
	 * Each spawn x sits 80 past the matching edge in subStageEdges, e.g. 1200+80=1280.
	 */
	static int[][] subStageSpawnX = { { 80, 1280, 2480, 3680, 4880 },
			{ 80, 1280, 2480, 3680, 4880 }, { 80, 1280, 2480, 3680, 4880 },
			{ 80, 1280, 2480, 3680, 4880 }, { 80, 1280, 2480, 3680, 4880 },
			{ 80, 1280, 2480, 3680, 4880 } };
	static int[] shopStock = { 6553600, 6619136, 6684672, 6750208, 6815744,
			6881280, 6946816, 7012352, 7077888, 7143424, 7208960, 7274496,
			7340032, 0xfffffc19, 0xfffffc19, 0xfffffc19, 0xfffffc19,
			0xfffffc19, 0xfffffc19, 0xfffffc19, 0xfffffc19, 0xfffffc19,
			0xfffffc19, 0xfffffc19, 0xfffffc19, 0xfffffc19, 0xfffffc19,
			0xfffffc19, 0xfffffc19, 0xfffffc19 };
	/**
	 * Entry i equals i/2 rounded up, e.g. index 5 gives 3.
	 */
	static short[]  Cm_RR  = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11 };			

	
}
