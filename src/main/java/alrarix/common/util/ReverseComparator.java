package alrarix.common.util;

import java.util.Comparator;

public class ReverseComparator implements Comparator
{
    Comparator delegate;

    // Wraps the comparator whose order is reversed
    public ReverseComparator(Comparator c)
    {
        delegate = c;
    }

    // Compare method
    public int compare(Object o1, Object o2)
    {
        return delegate.compare(o2, o1);
    }
    
}
