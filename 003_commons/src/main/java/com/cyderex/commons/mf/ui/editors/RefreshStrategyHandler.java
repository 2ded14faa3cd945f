/*
 * Dispatches an element change to a refresh strategy by reflection. It picks the public refresh(X,
 * MFElementChangedEvent) overload whose first parameter type equals the element's public type
 * exactly. Overloads are looked up once per strategy class and cached in a static map: strategy
 * class to a map from parameter type to method. The chosen method's Integer result is returned; a
 * null strategy, no matching overload, a non-Integer result or a reflection error each give 0.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for handling refresh strategies.
**/
public final class RefreshStrategyHandler {
    
    /*
     * Constants
     */
    
    private final static Map REFRESH_METHODS = new HashMap();
    private final static Log LOG = LogFactory.getLog(RefreshStrategyHandler.class);
    
    /*
     * Public static methods
     */
    
    /**
     * Handles a refresh strategy.
     * 
     * @param model the model element
     * @param event a MF element changed event
     * @param refreshStrategy a refresh strategy
     * @return see the values described in the {@link IMFRefreshStrategy} interface.
     */
    public static final int handleRefreshElement(final IMFElement model, 
            final MFElementChangedEvent event, final IMFRefreshStrategy refreshStrategy) {
        // A null strategy means nothing to refresh, so the fixed 0 result is returned.
        if (refreshStrategy == null) {
            return 0;
        }
        
        // The lookup is by exact class, so an overload declared only for a supertype of the public
        // type is not found and 0 is returned.
        final Method method = getRefreshMethod(model.getPublicType(), refreshStrategy);
        if (method != null) {
            try {
                final Object result = method.invoke(refreshStrategy, new Object[]{model, event});
                if (result instanceof Integer) {
                    return ((Integer) result).intValue();
                } else {
                    LOG.error(new StringBuilder()
                            .append("Expected an int return value from the refresh() method for ")
                            .append(model.getPublicType())
                            .toString());
                }
            } catch (InvocationTargetException e) {
                // The strategy's own refresh method threw; the cause is logged and 0 is returned.
                LOG.error("Unable to invoke refresh() method", e);
            } catch (IllegalArgumentException e) {
                LOG.error("Unable to invoke refresh() method", e);
            } catch (IllegalAccessException e) {
                LOG.error("Unable to invoke refresh() method", e);
            }
        }
        return 0;
    }
    
    private static final Method getRefreshMethod(final Class type, 
            final IMFRefreshStrategy refreshStrategy) {
        // A cached map, even an empty one, is returned directly, so each strategy class is scanned
        // only once.
        Map methods = (Map) REFRESH_METHODS.get(refreshStrategy.getClass());
        if (methods != null) {
            return (Method) methods.get(type);
        }
        final Method[] allMethods = refreshStrategy.getClass().getMethods();
        methods = new HashMap();
        for (int i = 0; i < allMethods.length; i++) {
            final Method method = allMethods[i];
            if (method.getName().equals("refresh")) {
                final Class[] params = method.getParameterTypes();
                // Only the name, the parameter count and the second parameter type are checked.
                // The first parameter type becomes the key; for example, refresh(Foo,
                // MFElementChangedEvent) is stored under Foo.class. A later method with the same
                // first type replaces an earlier one.
                if (params.length == 2 && params[1] == MFElementChangedEvent.class) {
                    methods.put(params[0], method);
                }
            }
        }
        REFRESH_METHODS.put(refreshStrategy.getClass(), methods);
        return (Method) methods.get(type);
    }

}
