/*
 * Callback that receives a ping state together with the card terminal it concerns.
 */
package SmartCard.Engine;

import javax.smartcardio.CardTerminal;

public interface IPingSmartCard
{
	void PingSmartCard(Enum_PingInfo pingInfo, CardTerminal card);
}
