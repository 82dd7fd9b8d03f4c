/*
 * Plain data holder extending EntitlementResponse for article-preview limits; every field starts
 * disabled or zero, and the set of consumed previews starts empty and mutable.
 */
package au.com.nordario.digital.virgindestinations.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse {
    public boolean enabled           = false;
    public String period             = null;
    public int threshold             = 0;
    public long nextPeriodStart      = 0;
    public int remainingPreviews      = 0;
    public Set<String> consumedPreviews  = new HashSet<String>();
    public ArticlePreviewResponse() {}
}
