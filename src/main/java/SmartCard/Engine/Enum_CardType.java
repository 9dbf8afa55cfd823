package SmartCard.Engine;

/**
 * Kinds of card that can be found in a reader; SCARD_STATE_ERROR means the type could not be
 * determined.
 */
public enum Enum_CardType
{
	SCARD_TYPE_EID,
	SCARD_TYPE_KIDS,  //KidsID kaart
	SCARD_TYPE_FOREIGNER,
	SCARD_TYPE_SIS,
	SCARD_TYPE_UNKNOWN,  //niet gekend
	SCARD_STATE_ERROR  //Er is een fout opgetreden bij het achterhalen van het type
}
