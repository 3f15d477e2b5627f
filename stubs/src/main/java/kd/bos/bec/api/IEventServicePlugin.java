/* Stand-in for the host platform's business event centre: a service plug-in subscribed to
 * business events; the event centre (kd.bos.standin.BizEvents) hands it each event raised. */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
