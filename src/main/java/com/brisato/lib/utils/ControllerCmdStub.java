/*
 * Answers client queries from the binder side, reading the service's push store and downloader and
 * passing unhandled codes to the CmdStub base. Type 8 lists return bundles of a package's pushes,
 * and type 14 confirms that a package unit exists. Data queries return the pending "update"
 * download, the next push with a positive count, a push by id, or a push's index or count under
 * "res".
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class ControllerCmdStub extends CmdStub {

    /**
     * Keeps the service so the stub can read its package-visible pushStore, downloader and TAG.
     */
    public ControllerCmdStub(BrisatoControllerService service, CmdService cmds) {
        super(cmds);
        this.service = service;
    }

    private BrisatoControllerService service;

    @Override
    public final Bundle[] queryBundles(int type) {
        Bundle[] ret = null;
        if (type == 8) {
            if (service.pushStore != null) {
				List<PushData> mlist = service.pushStore.getPushesFor(service.getPackageName());
				Log.e(service.TAG,"TV PUSH LIST: "+mlist.size());
				List<Bundle> rets = new ArrayList<Bundle>();
				if (mlist!=null) {
					for(PushData m : mlist) {
						rets.add(m.getBundle());
					}
				}
				ret = rets.toArray(new Bundle[rets.size()]);
            }
		} else {
			ret = super.queryBundles(type);
        }
        return ret;
    }

    @Override
    public final Bundle[] queryList(int type, Bundle params) {
        Bundle[] ret = null;
        if (type == 8) {
            if (service.pushStore != null) {
                String pkg = params.getString("pkg");
                if (pkg == null)
                    pkg = service.getPackageName();
                List < PushData > mlist = service.pushStore.getPushesFor(pkg);
                Log.e(service.TAG, "TV PUSH LIST: " + mlist.size());
                List < Bundle > rets = new ArrayList < Bundle > ();
                if (mlist != null) {
                    for (PushData m: mlist) {
                        rets.add(m.getBundle());
                    }
                }
                ret = rets.toArray(new Bundle[rets.size()]);
            }
        } else if (type == 14 && service.pushStore != null) {
            String pkg = params.getString("pkg");
            PkgUnit p = service.pushStore.getPkgUnit(pkg);
            if (p != null) {
                ret = new Bundle[1];
                Bundle bd = new Bundle();
                bd.putString("pkg", p.packageName);
                ret[0] = bd;
            } else {
                ret = super.queryList(type, params);
            }
        } else {
            ret = super.queryList(type, params);
        }

        return ret;
    }

    @Override
    public final void onConfigured(Bundle msg) {
        super.onConfigured(msg);
    }

    @Override
    public final Bundle queryData(int queryKey, long pushId) {
        Bundle bundle = null;
        
        switch (queryKey) {
            case 1: {
                    NetworkTask task = service.downloader.getTask("update");
                    if (task != null && task instanceof FileDownloadTask) {
                        bundle = task.getBundle();
                    } else {
                        bundle = super.queryData(queryKey, pushId);
                    }
                }
                break;
            case 0: {
                if (service.pushStore != null) {
                    PushData r = service.pushStore.getNextPush(null);
                    if (r != null) {
                        int count = service.pushStore.findCount(r, null);
                        if (count > 0)
                            bundle = r.getBundle();
                    }
                }
            }
            break;
            case 6:            {
                if (service.pushStore != null) {
                    PushData p = service.pushStore.getPushById(pushId);
                    if (p != null)
                        bundle = p.getBundle();
                }
            }
            break;
            default:
                bundle = super.queryData(queryKey, pushId);
                break;
        }
        return bundle;
    }

    @Override
    public final Bundle updateData(int queryKey, Bundle data) {
        Bundle bundle = null;
        String pkg = data.getString("pkg");
        switch (queryKey) {
            case 1: {
                    NetworkTask task = service.downloader.getTask("update");
                    if (task != null && task instanceof FileDownloadTask) {
                        bundle = task.getBundle();
                    } else {
                        bundle = super.updateData(queryKey, data);
                    }
                }
                break;
            case 6:
                if (service.pushStore == null)
                    break;
                int id = data.getInt("id");
                pkg = data.getString("pkg");
                PushData push = null;
                // With a package the lookup is scoped to that package. Without one it searches by
                // id alone.
                if (pkg != null)
                    push = service.pushStore.getPushData(id, pkg);
                else
                    push = service.pushStore.getPushById(id);
                if (push != null)
                    bundle = push.getBundle();
                break;
            case 0:
                if (service.pushStore != null) {
                    PushData r = service.pushStore.getNextPush(pkg);
                    if (r != null) {
                        int count = service.pushStore.findCount(r, pkg);
                        if (count > 0)
                            bundle = r.getBundle();
                    }
                }
                break;
            case 16:
                if (service.pushStore == null)
                    break;
                id = data.getInt("id");
                pkg = data.getString("pkg");
                push = service.pushStore.getPushData(id, pkg);
                int index = 0;
                if (service.pushStore != null && push != null) {
                    index = service.pushStore.findIndex(push, pkg);
                }
                
                // A bundle is always returned, so an unknown push gives {res: 0}, which callers
                // cannot tell apart from a real index of 0.
                bundle = new Bundle();
                bundle.putInt("res", index);              
                break;
            case 17:
                if (service.pushStore == null)
                    break;
                id = data.getInt("id");
                pkg = data.getString("pkg");
                push = service.pushStore.getPushData(id, pkg);
                int count = 0;
                if (service.pushStore != null && push != null) {
                    count = service.pushStore.findCount(push, pkg);
                }
                
                // Like key 16, a missing push yields res 0 rather than the -1 that getPushCount
                // reports without a store.
                bundle = new Bundle();
                bundle.putInt("res", count);              
                break;            
            default:
                bundle = super.updateData(queryKey, data);
                break;
        }
        return bundle;
    }
}
