/*
 * Checks AdultFilter on sample names: an adult list name and a channel title count, while a list
 * starting "XXXL" and the film titled "XXX: Return of Xander Cage" do not.
 */
package tv.cloud9.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdultFilterTest {
    @Test
    public void listsAndTitlesAreJudgedByWholeTerms() {
        assertTrue(AdultFilter.adultList("FR | Adultes"));
        assertFalse(AdultFilter.adultList("XXXL Sports"));
        assertTrue(AdultFilter.adultTitle("Playboy TV HD"));
        assertFalse(AdultFilter.adultTitle("EN | XXX: Return of Xander Cage"));
        assertTrue(AdultFilter.adultTitle("EN | XXX: Brazzers"));
    }
}
