/**
 * Binds this package's elements, local ones included, to the service namespace.
 */
@XmlSchema(namespace = "http://Arcabase.Licence.Service/", elementFormDefault = XmlNsForm.QUALIFIED)
package LorraNix;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
