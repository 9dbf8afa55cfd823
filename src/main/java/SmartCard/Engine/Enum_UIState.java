/*
 * Steps or screens of a card-reading and PDF-signing interface, covering start, card display,
 * download, signing, upload, goodbye, and error or install cases.
 */
package SmartCard.Engine;

public enum Enum_UIState
{
	ParamError,
	Init,
	No_Card,
	Load_Card,
	Display_Card,
	Display_CardNotFromRequestedUser,
	Downloading_PDF,
	Display_SignPDF,
	Display_Signing,
	Uploading_PDF,
	Goodbye,
	OsNotSupported,
	Reading_Card_Not_Allowed,
	Card_Not_Allowed,
	Unable_To_Connect_To_OCSP,
	MacNotSupported,
	Install_EID,
	WinXP_InstallSP1_SecUpdate,

}
