package Ivory;

/**
 * Plain holder for a position and a text. It has no equals, no hashCode and no Serializable
 * marker.
 */
public class XPlainTextItem 
{
    // Attributes
    // Name: position
    public XPlainPosition position;
    // Name: text
    public java.lang.String text;

    // Default Constructor
    public XPlainTextItem()
    {
    }
}
