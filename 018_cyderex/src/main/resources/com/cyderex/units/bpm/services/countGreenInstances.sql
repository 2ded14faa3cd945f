/* The seconds from the start to the end watch point of each process instance that reaches the end in the period, and how many stay within the margin of the maximum */
select count(*) from (
  select interval_to_seconds(s.${timestamp}, e.${timestamp}) as seconds
  from ${Log} s, ${Log} e
  where s.${processInstanceOid} = e.${processInstanceOid}
    and s.${uuid} = :startUUID and s.${status} = :startStatus
    and e.${uuid} = :endUUID and e.${status} = :endStatus
    and e.${timestamp} between :beginTs and :endTs
    and s.${fake} = ${falseValue} and e.${fake} = ${falseValue}) d
where d.seconds <= :marginValue
