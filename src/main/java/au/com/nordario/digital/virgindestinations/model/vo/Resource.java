/*
 * Holds a resource's href, type, length and md5 in final fields set once by the constructor, and
 * orders resources by length.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

/**
 * A federated resource
 */
public class Resource
implements Comparable<Resource>
{
    public final String href;
    public final String type;
    public final int length;
    public final String md5;

    public Resource(String href, String type, int length, String md5)
    {
        this.href = href;
        this.type = type;
        this.length = length;
        this.md5 = md5;
    }

    /**
     * Orders larger resources first; null sorts last.
     */
    @Override
    public int compareTo(Resource another)
    {
        // Compares lengths only: a length of 500 against 200 returns -1, so the larger sorts
        // first; equal lengths return 0; a null argument returns 1.
        if (another != null && length >= another.length)
        {
            if (length > another.length) {
                return -1;
            } else {
                return 0;
            }
        } else {
	        return 1;
        }
    }

}
