package shared.MobileVoip;

import GarleLin.WakeUp.IWakeUp;

/**
 * Source of the push registration id (IWakeUpGetWakeUpId). The application may pass none.
 */
public interface PushControl extends IWakeUp
{
}
