/*
 * Reads fields from packets with a fixed header: payload type at byte 1, a 64-bit big-endian
 * sequence number at bytes 2 to 9, a 64-bit timestamp at bytes 10 to 17, a frame byte at 18 and
 * the H.264 NAL header at 19. Single NAL units and FU-A fragments are both handled; the fragment
 * methods apply only when isSingleNalu is false. No method checks the array length, so callers
 * must pass at least 20 bytes, and 21 for fragments.
 */
package com.example.mirelia.network;

public class RtpParser
{
	public static final int NALU_TYPE_AUX_SLICE = 19;
	/**
	 * The header offset reuses the value 19 of NALU_TYPE_AUX_SLICE, and the frame byte sits just
	 * before it at 18.
	 */
	public static final int NALU_HEADER_OFFSET = NALU_TYPE_AUX_SLICE;	
	public static final int FRAME_REF_OFFSET = NALU_HEADER_OFFSET - 1;	
	public static final int NALU_TYPE_DP_A = 2;
	public static final int NALU_TYPE_END_OF_SEQ = 10;
	public static final int NALU_TYPE_FU_A = 28;
	public static final int NALU_TYPE_SEI = 6;
	public static final int NALU_TYPE_SPS = 7;
	public static final int NALU_TYPE_PPS = 8;
	
	public static long getSeqNum( byte []rtpPack )
	{
		 long seqNum = ((((long)rtpPack[2]) & 0xFF) << 56) + ((((long)rtpPack[3]) & 0xFF) << 48) + ((((long)rtpPack[4]) & 0xFF) << 40) + ((((long)rtpPack[5]) & 0xFF) << 32) 
			+ ((((long)rtpPack[6]) & 0xFF) << 24) +((((long)rtpPack[7]) & 0xFF) << 16)+ ((((long)rtpPack[8])&0xFF)<<8) + (((long)rtpPack[9]) & 0xFF);
		 return seqNum;
	}	
	
	public static long getTimestamp( byte []rtpPack )
	{
		 long timestamp = ((((long)rtpPack[10]) & 0xFF) << 56) + ((((long)rtpPack[11]) & 0xFF) << 48) + ((((long)rtpPack[12]) & 0xFF) << 40) + ((((long)rtpPack[13]) & 0xFF) << 32) 
			+ ((((long)rtpPack[14]) & 0xFF) << 24) +((((long)rtpPack[15]) & 0xFF) << 16)+ ((((long)rtpPack[16])&0xFF)<<8) + (((long)rtpPack[17]) & 0xFF);
		 return timestamp;
	}	
	
	public static int toAnnexB( byte []rtpPack, int num,  byte []outBuf )
	{
		int len;
		
		// prepend the 00 00 00 01 start code
		outBuf[0] = outBuf[1] = outBuf[2] = 0;
		outBuf[3] = 1;
		// The output holds num - 15 bytes: a 100-byte packet gives the 4-byte start code plus 81
		// NAL bytes, 85 in all, and outBuf must be at least that long.
		System.arraycopy( rtpPack, NALU_HEADER_OFFSET, outBuf, 4, num - NALU_HEADER_OFFSET );
		len = num - NALU_HEADER_OFFSET + 4;
		return len;
	}
	
	public static int getNaluType( byte []rtpPack )
	{
		int type = -1;
		
		// For FU-A the real type is in the low five bits of the FU header that follows the
		// indicator.
		if( (rtpPack[NALU_HEADER_OFFSET] & 0x1f) == NALU_TYPE_FU_A )
		{
			
			type = rtpPack[NALU_HEADER_OFFSET+1] & 0x1F;
		}
		else
		{
			type = rtpPack[NALU_HEADER_OFFSET] & 0x1F;
		}
		
		return type;
	}
	
	public static boolean isSingleNalu( byte []rtpPack )
	{
			
		if( (rtpPack[NALU_HEADER_OFFSET] & 0x1f) == NALU_TYPE_FU_A )
		{
			return false;
		}
		return true;
	}
	
	public static boolean isFragmentStart( byte []rtpPack )
	{
		if( (rtpPack[NALU_HEADER_OFFSET+1] & 0x80) > 0 )
		{
			return true;
		}
		return false;
	}
	
	public static boolean isFragmentEnd( byte []rtpPack )
	{
		if( (rtpPack[NALU_HEADER_OFFSET+1] & 0x40) > 0 )
		{
			return true;
		}
		return false;
	}
	
	public static byte getNaluHeader( byte []rtpPack )
	{
		
		// Rebuilds the original NAL header from the FU indicator's top three bits and the FU
		// header's five type bits.
		byte naluType = (byte)((rtpPack[NALU_HEADER_OFFSET] & 0xE0) | (rtpPack[NALU_HEADER_OFFSET+1] & 0x1F) );
		
		return naluType; 
	}
	
	public static boolean isSps( byte []rtpPack ){
		return  getNaluType( rtpPack ) == NALU_TYPE_SPS;
	}
	
	public static boolean isPps( byte []rtpPack ){
		return  getNaluType( rtpPack ) == NALU_TYPE_PPS;
	}
	
	
	public static boolean isSei( byte []rtpPack ){		
		return  getNaluType( rtpPack ) == NALU_TYPE_SEI;
	}
	
	public static byte getNaluCount( byte []rtpPack )
	{
		byte naluNum = (byte)(rtpPack[FRAME_REF_OFFSET] & 0x3f);		
		return naluNum;
	}
	
	public static int getPayloadType(byte[] rtpPack) {
		return rtpPack[1] & 0xff;
	}
	
	public static FrameType getRefType( byte []rtpPack )
	{
		FrameType ref = FrameType.TYPE_NULL;
		// Byte 18 packs two fields: for 0x85 the low six bits give a count of 5 and the top two
		// bits give 2, which maps to TYPE_2X.
		int type = (rtpPack[FRAME_REF_OFFSET] & 0xC0);
		type >>= 6;
		if( type == 0 )
		{
			ref = FrameType.TYPE_IDR;
		}
		else if( type == 1 )
		{
			ref = FrameType.TYPE_0X;
		}
		else if( type == 2 )
		{
			ref = FrameType.TYPE_2X;
		}
		else if( type == 3 )
		{
			ref = FrameType.TYPE_4X;
		}
		return ref;
	}
}
