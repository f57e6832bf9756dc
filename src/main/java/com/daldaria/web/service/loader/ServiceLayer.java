package com.daldaria.web.service.loader;

/** Marker interface for service classes.
 */
public interface ServiceLayer
{
}
