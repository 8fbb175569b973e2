// Stand-in for the ConvenientBanner library's CBViewHolderCreator: makes one page holder.
package com.bigkoo.convenientbanner;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
