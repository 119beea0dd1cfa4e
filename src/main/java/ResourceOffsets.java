/**
 * Holds cumulative byte offsets into packed resource files, one table per resource kind. Item i
 * runs from entry i up to entry i+1, so each table has one more entry than items; for example,
 * font image 0 in imageOffsets is 5859 - 0 = 5859 bytes, the size loadFont computes before it
 * reads.
 */
public interface ResourceOffsets {

       public static int tileOffsets[] = 
       {  	0, 2134,2783,4675,8763,9143, 
    		16266,19244,24385,32684,35722,
    		35885,36048,36206,36361,36520,
    		36677,36853,49096,53785,53906,
    		54113,58903,60935,61846,62791,
    		63812,64983,66385,66899,77033,
    		90858,92845,94687,96353,97763,
    		99056,100168,101211,102218,103455,
       };


       public static int mapOffsets[] =
       {	0,1004,1950,3095,4197,4957,
   			5334,5729,6102,6526,6903,
   			7288,7949,8460,9017,9580,
   			10134,10776,11842,13030,14140,
   			15384,16659,16999,17779,18704,
   			18944,19736
       };

       /**
        * Five entries, so four backgrounds.
        */
       public static int bgOffsets[] = { 
        			0, 26692, 45122, 57910, 71433
       };

       // Offsets of the font images in RES_FONT.bin
       public static int imageOffsets[] = { 
       			0, 5859, 13808, 17277, 30552, 38749, 45190
       };

       // Offsets of the sounds in RES_SND.bin
       public static int soundOffsets[] = { 
    		   		0,10764,13646,14652,15658,16664,17670,29780,
    		   		46084,46656,49702

       };

};
