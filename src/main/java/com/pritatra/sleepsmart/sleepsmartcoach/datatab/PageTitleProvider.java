/*
 * Lets the data screen ask any pager adapter for a page's title.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

public interface PageTitleProvider
{
    String getPageTitle(int position);
}
