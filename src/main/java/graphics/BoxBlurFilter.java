/*
 * Blurs the second channel of 4-short pixels horizontally with a running box sum, weighting each
 * sample by the first channel, and writes the result transposed, so a second pass with width and
 * height swapped blurs the other axis.
 */
package graphics;

import java.util.Arrays;

public class BoxBlurFilter {
	
	public static void alphaBlur(short[] src, short[] dest, int width, int height, int radius){
		
		// The window spans x-radius to x+radius, clipped at the edges.
		if (radius>=width) radius=width-1;
		if (radius>=height) radius=height-1;
		
		for (int y=0;y<height;y++){
			int sr=0;
			int sa=0;
			
			for (int x=0;x<=radius;x++){
				int ind=4*(width*y+x);
				int a=src[ind+0]&0xFFFF;
				sr+=(src[ind+1]&0xFFFF)*a;
				sa+=a;
			}
			
			// output is written transposed
			for (int x=0;x<width;x++){
				int srcInd=4*(width*y+x);
				int indd=4*(height*x+y);

				// Zero-weight pixels are cleared; otherwise the window includes this pixel's
				// weight, keeping sa positive.
				if (src[srcInd+0]==0){
					Arrays.fill(dest, indd, indd+4, (short)0);
				}else{
					dest[indd+0]=src[srcInd+0];
					dest[indd+1]=(short) (sr/sa);
					dest[indd+2]=src[srcInd+2];
					dest[indd+3]=src[srcInd+3];
				}

				if (x+radius+1<width){
					int ind=4*(width*y+x+radius+1);
					int a=src[ind+0]&0xFFFF;
					sr+=(src[ind+1]&0xFFFF)*a;
					sa+=a;
				}

				if (x>=radius){
					int ind=4*(width*y+x-radius);
					int a=src[ind+0]&0xFFFF;
					sr-=(src[ind+1]&0xFFFF)*a;
					sa-=a;
				}
				
			}
		}
		
	}

}
