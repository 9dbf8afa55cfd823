/*
 * States reported about card readers and cards. They cover no readers found, ignore, reader states
 * such as empty, in use or mute, the type of card present, and an error while finding out.
 */
package SmartCard.Engine;

public enum Enum_PingInfo
{
	SCARD_STATE_NOCARDREADERSFOUND,
	SCARD_STATE_IGNORE,
	
	
	SCARD_STATE_UNKNOWN,
	SCARD_STATE_UNAWARE,
	SCARD_STATE_UNAVAILABLE,
	SCARD_STATE_EMPTY,
	SCARD_STATE_PRESENT_EID,
	SCARD_STATE_PRESENT_FOREIGNER,
	SCARD_STATE_PRESENT_KIDS,
	SCARD_STATE_PRESENT_SIS,
	SCARD_STATE_PRESENT_UNKNOWN,
	SCARD_STATE_EXCLUSIVE,
	SCARD_STATE_INUSE,
	SCARD_STATE_MUTE,
	SCARD_STATE_ERROR  //A problem occured while attempting to find out
	
}
