// Stand-in for the data service's TestDtoDateComparator: orders tests by date, tests without a date last.
package at.letto.data.dto.beurteilung;

import java.util.Comparator;

public class TestDtoDateComparator implements Comparator<TestDTO> {
    @Override
    public int compare(TestDTO t1, TestDTO t2) {
        if (t1.getDatum() == null) return t2.getDatum() == null ? 0 : 1;
        if (t2.getDatum() == null) return -1;
        return t1.getDatum().compareTo(t2.getDatum());
    }
}
