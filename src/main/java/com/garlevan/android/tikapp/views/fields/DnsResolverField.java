/*
 * Text field for a union-typed form field: the typed text is tried against each child alternative
 * in order, and matches are stored as child entries of this field's list value, with the matching
 * alternative kept in detected. When nothing matches and the field allows address resolution, a
 * background DNS lookup turns a host name into an IPv4 or IPv6 entry. Suggestions come from the
 * children's value sets, a static set and a dynamic set filled by enum queries, and are applied on
 * the main thread. In single-choice mode the entries are cleared before matching, and the loop
 * stops at the first hit.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import app.menu.ValueSet;
import app.menu.FormField;
import app.config.ConfigParser;
import app.network.AddressUtils;
import R.ListValue;
import app.menu.filter.Router;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DnsResolverField extends EditTextField {

  private FormField detected = null;

  private ValueSet staticSuggestions = new ValueSet();
  private ValueSet dynamicSuggestions = new ValueSet();
  private boolean inProgress = false;
  private boolean resolving = false;
  private String pendingText = "";


  public DnsResolverField(Context f, FormField fieldSpec, Router fieldSettings) {
    super(f, fieldSpec, fieldSettings);
    SparseArray<String> constSuggestions = new SparseArray<>();

    // Fixed choices are gathered from every child that has a value set; because SparseArray.put
    // replaces, a later child wins on a shared key.
    for (FormField r : fieldSpec.getChildren()) {
      if (r.hasValueNode()) {
        SparseArray<String> vals = r.getValueNode().buildValues(getField());
        for (int i = 0; i < vals.size(); i++) {
          Integer key = vals.keyAt(i);
          constSuggestions.put(key, vals.get(key));
        }
      }
    }
    if (constSuggestions.size() > 0) {
      setSuggestions(constSuggestions);
    }
    fieldSpec.setValueNode(null);

    staticSuggestions.setTypeName("static");
  }

  // Only one resolver thread runs at a time; a request made meanwhile is kept and started afterwards.
  private synchronized void startResolve(final String host) {
    // While a lookup runs, only the latest requested host is kept; an earlier pending host is
    // overwritten.
    if (resolving) {
      Log.w("resolver", "schedule: " + host);
      pendingText = host;
      return;
    }
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // getByName may block on the network, which is why the lookup runs on its own thread.
          InetAddress js = InetAddress.getByName(host);
          if (js != null) {
            String hostaddr = js.getHostAddress();
            for (FormField r : getField().getChildren()) {
              ListValue rt = new ListValue(r);
              rt.setDef(r);
              // Each child whose type matches the address family gets a visited entry holding the
              // parsed address; in single-choice mode the first such child ends the loop.
              if (r.getType2().equals(ConfigParser.FieldType.IP_ADDRESS)) {
                if (AddressUtils.isIpv4Address(hostaddr)) {
                  Log.i("resolver", "resolved IPv4: " + hostaddr);
                  // Views may only be changed on the UI thread, so clearing the error is posted
                  // there.
                  clearErrorOnUiThread();
                  detected = r;
                  rt.setValue(AddressUtils.parseIpv4Address(hostaddr));
                  rt.setVisited(true);
                  getListValue().addChild(rt);
                  if (getField().isSingle()) {
                    break;
                  }
                }
              } else if (r.getType2().equals(ConfigParser.FieldType.IP6_ADDRESS)) {
                if (AddressUtils.isIpv6Address(hostaddr)) {
                  Log.i("resolver", "resolved IPv6: " + hostaddr);
                  clearErrorOnUiThread();
                  detected = r;
                  rt.setValue(AddressUtils.parseIpv6Address(hostaddr, false));
                  rt.setVisited(true);
                  getListValue().addChild(rt);
                  if (getField().isSingle()) {
                    break;
                  }
                }
              } else {
                // Children of any other type are skipped with a warning for each.
                Log.w("resolver", "invalid address: " + hostaddr);
              }
            }
          }
        } catch (UnknownHostException e) {
          Log.w("resolver", "failed to resolve " + host);
        } finally {
          Log.w("resolver", "done resolving thread " + host);
          // The flag is reset under the same lock that startResolve holds, so a new request cannot
          // fall between the reset and the pending check. A pending host then starts its own
          // lookup from this worker thread; the lock is reentrant.
          synchronized (DnsResolverField.this) {
            resolving = false;
            if (!pendingText.isEmpty()) {
              Log.w("resolver", "resolving scheduled " + host);
              String v = pendingText;
              pendingText = "";
              startResolve(v);
            }
          }
        }
      }
    }, "SUnionDNSResolve");
    // The flag is set while the lock is held and before the thread starts, so the worker's finally
    // block cannot reset it before it is set.
    resolving = true;
    t.start();
  }

  private void clearErrorOnUiThread() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        setError("");
        showError();
      }
    });
  }

  /**
   * Merges the children's value sets, then the static set (after newSuggestions are added to it),
   * then the dynamic set, so a later source wins on a shared key. For example, key 3 listed as "a"
   * by a child and as "b" in the static set ends as "b".
   */
  private void updateSuggestions(SparseArray<String> newSuggestions) {
    staticSuggestions.putAllValues(newSuggestions);
    final SparseArray<String> suggestions = new SparseArray<>();
    for (FormField r : getField().getChildren()) {
      if (r.hasValueNode()) {
        SparseArray<String> vals = r.getValueNode().buildValues(getField());
        for (int i = 0; i < vals.size(); i++) {
          Integer key = vals.keyAt(i);
          suggestions.put(key, vals.get(key));
        }
      }
    }
    SparseArray<String> staticVals = staticSuggestions.buildValues(getField());
    SparseArray<String> dynamicVals = dynamicSuggestions.buildValues(getField());
    for (int i = 0; i < staticVals.size(); i++) {
      Integer key = staticVals.keyAt(i);
      suggestions.put(key, staticVals.get(key));
    }
    for (int i = 0; i < dynamicVals.size(); i++) {
      Integer key = dynamicVals.keyAt(i);
      suggestions.put(key, dynamicVals.get(key));
    }

    // Posting to the main looper applies the suggestions on the UI thread, whichever thread called
    // this.
    Handler mainHandler = new Handler(Looper.getMainLooper());
    Runnable myRunnable = new Runnable() {
      @Override
      public void run() {
        setSuggestions(suggestions);
      }
    };
    mainHandler.post(myRunnable);
  }

  /**
   * Records match as the chosen alternative: it adds a visited child entry, with value 0 when the
   * alternative's id is integer-typed, and sets detected.
   */
  private void selectMatch(FormField match) {
    ListValue nv = new ListValue(match);
    if (match.getId().isInteger()) {
      nv.setValue(0);
    }
    nv.setVisited(true);
    getListValue().addChild(nv);
    detected = match;
  }

  /**
   * Builds a view for the detected alternative and gives it a fresh entry filled from this field's
   * entry for that alternative. It expects resolveInput to have found a match first.
   */
  public FieldView createDetectedView() {
    FieldView newView = FieldView.createFromField(getContext(), getDetected(), settings);
    ListValue newValues = new ListValue(detected);
    ListValue nv = getListValue().findChild(detected);
    newValues.copyFrom(nv);
    newView.setListValue(newValues);
    return newView;
  }

  /**
   * Each call re-runs matching from scratch: detected is reset, the alternatives are tried in
   * order against the current text, and the error text is updated to suit the result.
   */
  public void resolveInput() {
    detected = null;
    String strval = getText();
    if (strval.isEmpty()) {

      // Empty text on an optional single-choice field selects the first optional child, or the
      // first child when none is optional, and ends the call there.
      if (getField().isOpt() && getField().isSingle()) {
        setError("");
        getListValue().getChildren().clear();
        for (FormField uvf : getField().getChildren()) {
          if (uvf.isOpt()) {
            selectMatch(uvf);
            return;
          }
        }
        if (getField().getChildren().size() > 0) {
          selectMatch(getField().getChildren().get(0));
        }
        return;
      } else {
        // Otherwise, empty text resets each child's matching entry in the shared context to an
        // empty, visited value, and matching then goes on.
        for (FormField eachField : getField().getChildren()) {
          ListValue ev = getListValue().getContext().findMatchingEntry(eachField);
          if (ev != null) {
            ev.setValue(null);
            ev.clearValues();
            ev.setVisited(true);
          }
        }
      }
    }
    if (getField().isSingle()) {
      getListValue().getChildren().clear();
    }
    for (FormField fieldT : getField().getChildren()) {
      FieldView typedField = FieldView.createFromField(getContext(), fieldT, settings);
      ListValue newValues = typedField.getListValue();

      newValues.setDef(fieldT);
      boolean known = false;
      // An alternative counts as known when this field already holds an entry with the same id.
      for (ListValue rv : getListValue().getChildren()) {
        if (rv.getDef().getId().equalsValue(newValues.getDef().getId())) {
          known = true;
          break;
        }
      }
      // In single-choice mode, an alternative with no existing entry starts empty and visited.
      if (!known && getField().isSingle()) {
        newValues.setValue(null);
        newValues.clearValues();
        newValues.setVisited(true);
      }

      // When a single-choice field already has a match, this alternative is not tested; a
      // non-strict one that still parses gets an entry.
      if (getField().isSingle() && detected != null) {
        if (!fieldT.isStrict() && typedField.isParseable()) {
          getListValue().addChild(newValues);
        }
        continue;
      }

      // An enum-with-text alternative first looks the text up among its listed names. Failing
      // that, the text goes to the field built from its first child, and a successful parse stores
      // that value and its extras.
      if (typedField instanceof EnumTextField) {
        Integer val = fieldT.getValueNode().findKeyByValue(strval);
        if (val != null) {
          detected = fieldT;
          newValues.setVisited(true);
          newValues.setValue(val);
          getListValue().addChild(newValues);
        } else if (fieldT.hasChildren()) {
          FormField childrenDef = fieldT.getChildren().get(0);
          FieldView childrenField = FieldView.createFromField(getContext(), childrenDef, settings);
          if (childrenField instanceof EditTextField) {
            EditTextField editText = ((EditTextField) childrenField);
            editText.setText(strval);
            if (editText.isParseable()) {
              FieldValue parsedVal = editText.getValue();
              detected = fieldT;
              newValues.setVisited(true);
              newValues.setValue(parsedVal.value);
              newValues.setValues(parsedVal.extras);
              getListValue().addChild(newValues);
            }
          }
        }
      } else if (typedField instanceof EditTextField) {
        EditTextField editText = ((EditTextField) typedField);
        editText.setText(strval);
        // Empty text never matches a plain text alternative, even if its parser would accept it.
        if (!strval.isEmpty() && editText.isParseable()) {
          detected = fieldT;
          newValues.setVisited(true);
          getListValue().addChild(newValues);
        }
      } else if (typedField instanceof TupleFieldView) {
        // The text is split on the tuple's separator, which String.split treats as a regex. The
        // parts are then matched to the children in order: a text child must parse its part, an
        // enum child must list it, and any other kind of child fails the tuple. Parts beyond the
        // last child are ignored.
        String[] vals = strval.split(fieldT.getSep());
        if (vals.length >= 1) {
          ArrayList<FieldView> matchedFields = new ArrayList<>();
          int valPos = 0;
          boolean done = false;
          for (FormField tco : fieldT.getChildren()) {
            if (vals.length > valPos) {
              FieldView vf = FieldView.createFromField(getContext(), tco, settings);
              vf.setListValue(new ListValue(tco));
              if (vf instanceof EditTextField) {
                ((EditTextField) vf).setText(vals[valPos]);
                if (!vf.isParseable()) {
                  done = true;
                  break;
                }
              } else if (!(vf instanceof EnumField)
                      || tco.getValueNode().findKeyByValue(vals[valPos]) == null) {
                done = true;
                break;
              }
              matchedFields.add(vf);
              valPos++;
            } else {
              // No values left: an optional part completes the tuple, a required one fails it
              if (!tco.isOpt()) {
                done = true;
              }
              break;
            }
          }
          if (!done) {
            detected = fieldT;
            // Entries for the matched parts replace any earlier children of the tuple's entry.
            newValues.getChildren().clear();
            for (FieldView matchedField : matchedFields) {
              // The matched parts' records go under the tuple's record.
              newValues.addChild(matchedField.getListValue());
            }
            newValues.setVisited(true);
            getListValue().addChild(newValues);
          }
        }
      } else if (typedField instanceof EnumField) {
        Integer val = fieldT.getValueNode().findKeyByValue(strval);
        if (val != null) {
          detected = fieldT;
          newValues.setVisited(true);
          newValues.setValue(val);
          getListValue().addChild(newValues);
        }
      } else {
        Log.e("Union", "Unknown union type (1): " + fieldT.getType2());
      }

      if (detected != null && getField().isSingle()) {
        break;
      }

      // In multi-choice mode, an unmatched alternative still gets its entry as long as nothing has
      // matched so far.
      if (detected == null && !getField().isSingle()) {
        getListValue().addChild(newValues);
      }
    }

    if (detected != null) {
      setError("");
      showError();
    } else {
      // Fields that allow a DNS lookup skip validation, so unmatched text shows no error while the
      // lookup may still succeed.
      if (!needsValidation()) {
        setError("");
      } else if (strval.isEmpty()) {
        if (!getField().isOpt()) {
          setError("Invalid value");
        } else {
          setError("");
        }
      } else {
        setError("Invalid value");
      }
      showError();

      // Only unmatched, non-empty text starts a lookup; any result arrives later from the worker
      // thread.
      if (getField().isResolvAddr() && !strval.isEmpty()) {
        startResolve(getText());
      }

    }
  }

  public FormField getDetected() {
    return detected;
  }

  /**
   * Reading the value re-runs matching, so the call changes state. The boolean is true when the
   * text matched an alternative or the field is optional.
   */
  @Override
  public FieldValue getValue() {
    resolveInput();
    return new FieldValue(getField().getId(), detected != null || getField().isOpt());
  }

  /**
   * Hooks the enum children's value sets so that suggestions refresh when those sets change. An
   * offset enum queries its parent's values into the dynamic set and copies them into its own set
   * on each change. Other enums feed their values in directly and are asked to load them through
   * the parser's handler.
   */
  @Override
  public void setListValue(ListValue value) {
    super.setListValue(value);

    for (FormField fs : value.getDef().getChildren()) {
      if (fs.hasValueNode()) {
        if (fs.getType2().equals(ConfigParser.FieldType.ENUM)) {
          final ValueSet fm = fs.getValueNode();
          if (fm.getTypeValue() == ConfigParser.FieldType.OFFSETENUM) {
            fm.getSlotValue();
            final ValueSet parent = fm.getParentSet();
            if (parent != null) {
              EnumField.queryEnumValues(getListValue().getContext(), parent, dynamicSuggestions);
              parent.setListener(new ValueSet.ValueCondition() {
                @Override
                public boolean isSatisfied() {
                  fm.putAllValues(parent.buildValues(getField()));
                  updateSuggestions(fm.buildValues(getField()));
                  return true;
                }
              });
            }
          } else {
            fs.getValueNode().setListener(new ValueSet.ValueCondition() {
              @Override
              public boolean isSatisfied() {
                updateSuggestions(fs.getValueNode().buildValues(getField()));
                return true;
              }
            });
            fs.updateValues(ConfigParser.handler);
          }
        }
      }
    }
  }

  @Override
  public void setValue(ListValue value) {
    setText(value.toString());
    super.setValue(value);
  }

  /**
   * Text that a DNS lookup may still turn into an address is not judged before the lookup ends.
   */
  private boolean needsValidation() {
    return !getField().isResolvAddr();
  }

}
