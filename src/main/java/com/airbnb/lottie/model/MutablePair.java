/*
 * A single class whose behaviour depends on classId. It holds two untyped slots, first and second,
 * whose contents are set by the constructor: for example 3 holds a description and its source, 4 a
 * String and a Bundle, and 11 two TreeMaps. Methods cast the slots to the types their role
 * expects, so calling a method meant for another role can throw ClassCastException or
 * NullPointerException. Delegating methods go through zzf, which reads a flag on every call and
 * forwards to first or second. equals and hashCode act specially only for classId 0, and toString
 * only for 0 and 3; otherwise they use Object's behaviour.
 */
package com.airbnb.lottie.model;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentStore;

import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzbgq;
import com.google.android.gms.internal.ads.zzbij;
import com.google.android.gms.internal.ads.zzblb;
import com.google.android.gms.internal.ads.zzblj;
import com.google.android.gms.internal.ads.zzblz;
import com.google.android.gms.internal.ads.zzcbm;
import com.google.android.gms.internal.ads.zzcbn;
import com.google.android.gms.internal.ads.zzcbo;
import com.google.android.gms.internal.ads.zzchg;
import com.google.android.gms.internal.ads.zzcop;
import com.google.android.gms.internal.ads.zzcqa;
import com.google.android.gms.internal.ads.zzcqg;
import com.google.android.gms.internal.ads.zzdru;
import com.google.android.gms.internal.ads.zzel;
import com.google.android.gms.internal.ads.zzenf;
import com.google.android.gms.internal.ads.zzfdn;
import com.google.android.gms.internal.ads.zzfdq;
import com.google.android.gms.internal.ads.zzfhi;
import com.google.android.gms.internal.ads.zzfpr;
import com.google.android.gms.internal.ads.zzfps;
import com.google.android.gms.internal.ads.zzfqm;
import com.google.android.gms.internal.ads.zzfqo;
import com.google.android.gms.internal.ads.zzfqu;
import com.google.android.gms.internal.ads.zzfss;
import com.google.android.gms.internal.ads.zzfug;
import com.google.android.gms.internal.ads.zzful;
import com.google.android.gms.internal.ads.zzfwm;
import com.google.android.gms.internal.ads.zzfy;
import com.google.android.gms.internal.ads.zzgw;
import com.google.android.gms.internal.ads.zzlc;
import com.google.android.gms.internal.ads.zzld;
import com.google.android.gms.internal.measurement.zzaa;
import com.google.android.gms.internal.measurement.zzab;
import com.google.android.gms.internal.measurement.zzah;
import com.google.android.gms.internal.measurement.zzao;
import com.google.android.gms.internal.measurement.zzap;
import com.google.android.gms.internal.measurement.zzl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class MutablePair<T> implements zzchg, zzcqa, zzfwm, zzcbm, zzfhi, zzel {
    // Selects which of the merged roles this instance plays.
    public final int classId;
    /**
     * Contents depend on the constructor; after MutablePair(0) and any other id without a case in
     * the int constructor, both slots stay null until assigned.
     */
    public T first;
    public T second;

    public MutablePair(zzcbm first, zzcbm second) {
        classId = 7;
        this.first = (T) first;
        this.second = (T) second;
    }

    /**
     * Applies the function to a one-element argument list; a zzah result is converted through
     * AppSet.zzb, and any other result type yields -1, which zzb treats as a result needing
     * rollback.
     */
    public static final int zzc(FragmentStore store, zzao function, zzap argument) {
        zzap result = function.zza(store, Collections.singletonList(argument));
        if (result instanceof zzah) {
            return AppSet.zzb(result.zzh());
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        switch (classId) {
            case 0: {
                if (!(obj instanceof Pair)) {
                    return false;
                }
                Pair pair = (Pair) obj;
                Object otherFirst = pair.first;
                T ownFirst = this.first;
                // Only an androidx Pair can compare equal, never another MutablePair; each slot is
                // compared null-safely by calling the other object's equals with this slot's
                // value.
                if (otherFirst == ownFirst || (otherFirst != null && otherFirst.equals(ownFirst))) {
                    Object otherSecond = pair.second;
                    T ownSecond = this.second;
                    if (otherSecond == ownSecond || (otherSecond != null && otherSecond.equals(ownSecond))) {
                        return true;
                    }
                }
                return false;
            }
            default:
                return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        switch (classId) {
            case 0: {
                int i;
                T t = this.first;
                int i2 = 0;
                if (t == null) {
                    i = 0;
                } else {
                    i = t.hashCode();
                }
                T t2 = this.second;
                if (t2 != null) {
                    i2 = t2.hashCode();
                }
                // XOR of the slot hashes with null counting as 0, so two null slots give 0, and
                // swapping first and second gives the same hash.
                return i ^ i2;
            }
            default:
                return super.hashCode();
        }
    }

    @Override
    public String toString() {
        switch (classId) {
            case 0:
                return "Pair{" + this.first + " " + this.second + "}";
            case 3:
                // Returns the description fetched by the zzbij constructor, which is null if that
                // fetch threw RemoteException or if the instance came from MutablePair(3).
                return (String) first;
            default:
                return super.toString();
        }
    }

    @Override
    public IObjectWrapper zza(String name, WebView view, String ignoredVersion, String ignoredType, String content,
            zzcbo firstOption, zzcbn secondOption, String extra) {
        // The version and type passed in are discarded: the delegate always receives an empty
        // string and "javascript".
        return zzf().zza(name, view, "", "javascript", content, firstOption, secondOption, extra);
    }

    @Override
    public IObjectWrapper zzb(String name, WebView view, String ignoredVersion, String ignoredType, String content,
            String extraContent, zzcbo firstOption, zzcbn secondOption, String extra) {
        return zzf().zzb(name, view, "", "javascript", content, extraContent, firstOption, secondOption, extra);
    }

    /**
     * A null sequence is rejected at once rather than when the returned iterable is first used.
     */
    public Iterable<String> zzd(CharSequence sequence) {
        Objects.requireNonNull(sequence);
        return new zzfqm(this, sequence);
    }

    @Override
    public void zze(IObjectWrapper wrapper) {
        zzf().zze(wrapper);
    }

    // Picks the first or the second delegate depending on a configuration flag.
    public zzcbm zzf() {
        zzblb flag = zzblj.zzdD;
        // The flag is read on each call, so if it changes, successive delegating calls can reach
        // different delegates; both slots must hold zzcbm instances, as the classId 7 constructor
        // sets them.
        return (zzcbm) (((Boolean) zzbgq.zza.zzd.zzb(flag)).booleanValue() ? first : second);
    }

    public Iterator<String> zzg(CharSequence sequence) {
        // Requires second to be a zzfqo, as set by the single-argument zzfqo constructor, which
        // also fills first with zzfpr.zza.
        return ((zzfqo) second).zza(this, sequence);
    }

    @Override
    public void zzh(IObjectWrapper wrapper) {
        zzf().zzh(wrapper);
    }

    @Override
    public boolean zzi(Context context) {
        return zzf().zzi(context);
    }

    public MutablePair(zzdru first, Map second) {
        classId = 5;
        this.first = (T) first;
        this.second = (T) second;
    }

    @Override
    public void zzd(IObjectWrapper wrapper, View view) {
        zzf().zzd(wrapper, view);
    }

    @Override
    public void zzg(IObjectWrapper wrapper, View view) {
        zzf().zzg(wrapper, view);
    }

    public MutablePair(zzenf first, zzblz second) {
        classId = 8;
        this.first = (T) first;
        this.second = (T) second;
    }

    // Lazily caches an unmodifiable copy of the map held in first.
    public synchronized Map<String, String> zza_3() {
        // The copy is taken on the first call only, so later changes to the map in first are not
        // seen; synchronized keeps two threads from each building a copy.
        if ((Map) second == null) {
            second = (T) Collections.unmodifiableMap(new HashMap<>((Map) first));
        }
        return (Map) second;
    }

    public void zzb(FragmentStore store, zzab state) {
        zzl wrapper = new zzl(state);
        // TreeMap yields keys in ascending order, so handlers in first run from the lowest integer
        // key upward, each preceded by a fresh clone of state.zzb.
        for (Integer integer : (Set<Integer>) ((TreeMap) first).keySet()) {
            zzaa snapshot = state.zzb.clone();
            int result = zzc(store, (zzao) ((TreeMap) first).get(integer), wrapper);
            // A result of 2 or -1 falls through to the rollback; any other value, such as 1, keeps
            // the handler's changes to state.zzb.
            if (result != 2 && result != -1) {
                continue;
            }
            // Restore the saved state when the handler did not succeed.
            state.zzb = snapshot;
        }
        // Handlers in second run after all of first's, also in ascending key order, with no
        // snapshot, no rollback and their results ignored.
        for (Integer integer : (Set<Integer>) ((TreeMap) second).keySet()) {
            zzc(store, (zzao) ((TreeMap) second).get(integer), wrapper);
        }
    }

    public MutablePair(zzfdn first, zzfdq second) {
        classId = 6;
        this.first = (T) first;
        this.second = (T) second;
    }

    public static MutablePair zzc(zzfps source) {
        return new MutablePair<>(new zzgw(source));
    }

    @Override
    public void zza_6() {
        // Requires the slots set by the (zzenf, zzblz) constructor; any Throwable, checked or not,
        // is rethrown unchanged rather than wrapped.
        try {
            zzenf first = (zzenf) this.first;
            zzblz second = (zzblz) this.second;
            first.zza.zze(second);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public MutablePair(zzfqo second) {
        classId = 9;
        zzfpr defaultFirst = zzfpr.zza;
        this.second = (T) second;
        first = (T) defaultFirst;
    }

    @Override
    public void zza(zzcqg listener) {
        try {
            // Uses the String and Bundle slots set by the (String, Bundle) constructor, with the
            // fixed first argument "am".
            listener.zzo("am", (String) first, (Bundle) second);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String zzc(Context context) {
        return zzf().zzc(context);
    }

    public MutablePair(zzlc first, zzfy second) {
        classId = 10;
        this.first = (T) first;
        this.second = (T) second;
    }

    @Override
    public void zza(boolean value) {
        // The boolean argument is not read; the message carries a fixed type and the id copied
        // from the map in second, which is null when that map has no "id" entry.
        zzdru first = (zzdru) this.first;
        Map second = (Map) this.second;
        Objects.requireNonNull(first);
        HashMap map = new HashMap<>();
        map.put("messageType", "validatorHtmlLoaded");
        map.put("id", (String) second.get("id"));
        first.zzb.zzg("sendMessageToNativeJs", map);
    }

    public MutablePair(String first, Bundle second) {
        classId = 4;
        this.first = (T) first;
        this.second = (T) second;
    }

    public MutablePair(zzbij second) {
        classId = 3;
        this.second = (T) second;
        String description;
        // A RemoteException is logged and leaves first null instead of failing construction.
        try {
            description = second.zze();
        } catch (RemoteException e) {
            zze.zzh("", e);
            description = null;
        }
        first = (T) description;
    }

    /**
     * Only ids 1, 2 and 11 get initial slot contents: 1 gets two shared constants, 2 an empty
     * HashMap in first only, and 11 two empty TreeMaps for zzb to iterate; every other id leaves
     * both slots null.
     */
    public MutablePair(int i) {
        classId = i;
        if (i != 1) {
            if (i != 2) {
                if (i != 11) {
                    return;
                }
                first = (T) new TreeMap<>();
                second = (T) new TreeMap<>();
                return;
            }
            first = (T) new HashMap<>();
            return;
        }
        first = (T) zzful.zza;
        zzfqu<Object> emptyValue = zzfss.zza;
        second = (T) zzfug.zza;
    }

    /**
     * Passes the two slots as set by the (zzfdn, zzfdq) constructor.
     */
    @Override
    public void zzb(Object o) {
        ((zzcop) o).zzV((zzfdn) first, (zzfdq) second);
    }

    @Override
    public void zza(Object o) {
        zzld item = (zzld) o;
    }

    @Override
    public void zza(Throwable e) {}

    // Rethrows a checked throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Callers write "throw sneakyThrow(...)" so the compiler sees that path end; E is inferred
        // as an unchecked type, and the method always throws and never returns.
        throw (E) thrown;
    }
}
