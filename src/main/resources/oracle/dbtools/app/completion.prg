-- The tables of the statement with their aliases; a table without an alias is its own alias.
-- The grammar has no subqueries, so the statement is the narrowest query block.
"table_alias in narrowest qb":
  [table) table_reference & [table) query_table_expression & table = alias
| [ref) table_reference & [table) query_table_expression & [alias) t_alias & table < ref & alias < ref
;
