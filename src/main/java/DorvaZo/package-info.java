/**
 * Puts this package's elements in the service namespace, with qualified names.
 */
@XmlSchema(namespace = "http://DorvaZo/", elementFormDefault = XmlNsForm.QUALIFIED)
package DorvaZo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
