package com.melmelio.smart.control.rules;

import com.melmelio.core.model.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Singleton class that temporary stores Rules of each according to its group.
 */
public class RuleManager {

    /**
     * Created lazily by the synchronized getInstance. The public constructor still allows separate
     * instances.
     */
    private static RuleManager instance;
    /**
     * A TreeMap, so iteration, and the first match in getRule, follow the sorted group names.
     */
    private SortedMap<String, List<Rule>> rulesMap;

    public RuleManager() {
        rulesMap = new TreeMap<>();
    }

    /**
     * Get the singleton instance
     * @return single instance of RuleManager
     */
    public static synchronized RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    /**
     * Put a Rule on the temporary list of rules
     * @param rule The Rule to store
     */
    public void putRule(Rule rule) {
        // Duplicates are checked by case-insensitive id only within the rule's own group. The same
        // id may still sit in another group.
        if (rulesMap.containsKey(rule.getGroup())) {
            List<Rule> rules = rulesMap.get(rule.getGroup());
            boolean contains = false;
            for (Rule r : rules) {
                if (r.getId().equalsIgnoreCase(rule.getId())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                rules.add(rule);
            }
        } else {
            List<Rule> rules = new ArrayList<>();
            rules.add(rule);
            rulesMap.put(rule.getGroup(), rules);
        }
    }

    /**
     * Get from the temporary list of rules a rule with a certain id
     * @param id of the Rule to get
     * @return The Rule if exists, null otherwise.
     */
    public Rule getRule(String id) {
        // Returns the first case-insensitive id match across groups, in group-name order.
        for (Map.Entry<String, List<Rule>> entry : rulesMap.entrySet()) {
            for (Rule r : entry.getValue()) {
                if (r.getId().equalsIgnoreCase(id)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Get a list of Rules of a group
     * @param group name
     * @return list of rules on that group
     */
    public List<Rule> getRules(String group) {
        // Null for an unknown group. Otherwise the stored list itself, so changes to it change the
        // manager.
        return rulesMap.get(group);
    }

    public void clear() {
        rulesMap.clear();
    }

    /**
     * The live map, not a copy.
     */
    public SortedMap<String, List<Rule>> getRulesMap() {
        return rulesMap;
    }

}
